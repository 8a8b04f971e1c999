// Replaces OkGo's com.lzy.okgo.request.base.Request: headers, parameters and execute(callback) over
// OkHttp. The callback converts the body itself, so a request typed OkGo.get<Bean> accepts a String
// callback as well. Results and errors are delivered on the main looper.
package com.lzy.okgo.request

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.AbsCallback
import com.lzy.okgo.model.Response
import okhttp3.Call
import okhttp3.Callback
import java.io.IOException

abstract class Request<T, R : Request<T, R>>(val url: String) {
    protected val headers = LinkedHashMap<String, String>()
    protected val params = LinkedHashMap<String, String>()

    @Suppress("UNCHECKED_CAST")
    protected fun self(): R = this as R

    /** A null value (e.g. no token yet) sends no header. */
    fun headers(key: String, value: String?): R {
        if (value != null) headers[key] = value
        return self()
    }

    fun params(map: Map<String, String>): R {
        params.putAll(map)
        return self()
    }

    fun params(key: String, value: String?): R {
        if (value != null) params[key] = value
        return self()
    }

    fun params(key: String, value: Int): R = params(key, value.toString())

    protected abstract fun buildRequest(): okhttp3.Request

    protected fun requestBuilder(): okhttp3.Request.Builder {
        val builder = okhttp3.Request.Builder()
        headers.forEach { (k, v) -> builder.header(k, v) }
        return builder
    }

    /**
     * Unlike OkGo, no onStart or onFinish is ever called on the callback; it only receives one
     * success or one error.
     */
    fun execute(callback: AbsCallback<*>) {
        @Suppress("UNCHECKED_CAST")
        val cb = callback as AbsCallback<Any?>
        val main = Handler(Looper.getMainLooper())
        val request = try {
            buildRequest()
        } catch (e: Exception) {
            Log.e("OkGo", "bad request $url", e)
            main.post { cb.deliverError(Response(null)) }
            return
        }
        OkGo.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("OkGo", "request failed: $url", e)
                main.post { cb.deliverError(Response(null)) }
            }

            override fun onResponse(call: Call, response: okhttp3.Response) {
                try {
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code()} for $url")
                    val body = cb.convertResponse(response)
                    main.post { cb.deliverSuccess(Response(body)) }
                } catch (e: Exception) {
                    Log.e("OkGo", "request failed: $url", e)
                    // The error Response carries no exception or raw response, unlike OkGo's,
                    // where getException() gives the cause.
                    main.post { cb.deliverError(Response(null)) }
                } finally {
                    response.close()
                }
            }
        })
    }
}
