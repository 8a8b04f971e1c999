// Replaces OkGo's com.lzy.okgo.request.GetRequest: parameters go into the query string.
package com.lzy.okgo.request

import okhttp3.HttpUrl

class GetRequest<T>(url: String) : Request<T, GetRequest<T>>(url) {
    override fun buildRequest(): okhttp3.Request {
        val urlBuilder = HttpUrl.get(url).newBuilder()
        params.forEach { (k, v) -> urlBuilder.addQueryParameter(k, v) }
        return requestBuilder().url(urlBuilder.build()).get().build()
    }
}
