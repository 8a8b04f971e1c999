// Replaces OkGo's com.lzy.okgo.callback.AbsCallback: a request callback that owns the conversion of
// the HTTP body (convertResponse, run off the main thread) and receives the result on the main thread.
package com.lzy.okgo.callback

import com.lzy.okgo.model.Response

abstract class AbsCallback<T> {
    abstract fun convertResponse(response: okhttp3.Response): T

    /** Called by the request on the main thread; subclasses route it to their onSuccess. */
    internal abstract fun deliverSuccess(response: Response<T>)

    /** Called by the request on the main thread; subclasses route it to their onError. */
    internal abstract fun deliverError(response: Response<T>)
}
