package com.cybenix.duty.baseutils.http

/**
 * The server's reply envelope {"code": ..., "msg": ...}, with the payload in msg.
 */
class HttpResult<T> {
    var code: String? = null
    var msg: T? = null
}
