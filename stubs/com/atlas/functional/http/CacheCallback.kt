// Replaces com.atlas.functional.http.CacheCallback: an OkGo callback that parses the whole body with
// Gson into T, the type argument the subclass gives (e.g. CacheCallback<HttpResult<Bean>>).
package com.atlas.functional.http

import com.google.gson.Gson
import com.lzy.okgo.callback.AbsCallback
import com.lzy.okgo.model.Response
import java.lang.reflect.ParameterizedType

abstract class CacheCallback<T> : AbsCallback<T>() {
    override fun convertResponse(response: okhttp3.Response): T {
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        return Gson().fromJson<T>(response.body()?.string(), type)
            ?: throw IllegalStateException("empty body")
    }

    open fun onSuccess(response: Response<T>) {}

    open fun onError(response: Response<T>) {}

    override fun deliverSuccess(response: Response<T>) = onSuccess(response)

    override fun deliverError(response: Response<T>) = onError(response)
}
