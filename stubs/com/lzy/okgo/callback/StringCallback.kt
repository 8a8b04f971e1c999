// Replaces OkGo's com.lzy.okgo.callback.StringCallback: hands the HTTP body on as a String.
package com.lzy.okgo.callback

import com.lzy.okgo.model.Response

abstract class StringCallback : AbsCallback<String>() {
    override fun convertResponse(response: okhttp3.Response): String = response.body()?.string() ?: ""

    open fun onSuccess(response: Response<String>?) {}

    open fun onError(response: Response<String>?) {}

    override fun deliverSuccess(response: Response<String>) = onSuccess(response)

    override fun deliverError(response: Response<String>) = onError(response)
}
