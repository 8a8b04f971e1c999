/*
 * Turns an OkGo string response into a typed result: the body must be a JSON object whose "code"
 * of "0" marks success and whose "msg" holds the payload or the error text. Subclasses supply both
 * abstract handlers and may override extReturn to silence non-zero codes.
 */
package com.cybenix.duty.baseutils.http

import android.text.TextUtils
import android.util.Log

import com.google.gson.Gson
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response

import java.lang.reflect.ParameterizedType

import org.json.JSONException
import org.json.JSONObject

abstract class AnalysisCallback<T> : StringCallback() {
    override fun onSuccess(response: Response<String>?) {
        val serverData = response?.body().toString()
        // A body that is not a JSON object (empty, "null", an HTML error page) is a failed call.
        val serverJsonObject = try {
            JSONObject(serverData)
        } catch (e: JSONException) {
            onError("数据异常")
            return
        }
        val returnCode = serverJsonObject.optString("code")
        val returnMessage = serverJsonObject.optString("msg")
        if ("0" == returnCode) {
            // T is read from the direct superclass's type argument, so the callback must be a
            // subclass naming a concrete type, such as object : AnalysisCallback<Foo>().
            val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
            try {
                onSuccess(Gson().fromJson(returnMessage, type) as T)
            } catch (e: Exception) {
                Log.e("ypf_error", "解析异常!")
                try {
                    // If msg cannot be parsed into T, the raw msg string is passed on instead.
                    onSuccess(returnMessage as T)
                } catch (e2: Exception) {
                    onError("数据异常")
                }
            }
        } else if (extReturn(returnCode)) {
            // optString gives an empty string for a missing msg, and then no error is reported.
            if (!TextUtils.isEmpty(returnMessage)) {
                onError(returnMessage)
            }
        }
    }

    override fun onError(response: Response<String>?) {
        super.onError(response)
        val returnErrorMessage = response?.body() ?: "请求失败"
        onError(returnErrorMessage)
    }

    abstract fun onSuccess(response: T)

    abstract fun onError(response: String?)

    open fun extReturn(code: String): Boolean {
        return true
    }
}
