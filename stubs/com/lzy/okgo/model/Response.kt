// Replaces OkGo's com.lzy.okgo.model.Response: the converted body handed to a callback (null on error).
package com.lzy.okgo.model

class Response<T>(private val body: T?) {
    @Suppress("UNCHECKED_CAST")
    fun body(): T = body as T
}
