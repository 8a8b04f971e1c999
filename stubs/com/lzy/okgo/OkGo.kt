// Replaces OkGo (com.lzy.okgo.OkGo): entry point for the HTTP requests the app makes, on OkHttp.
package com.lzy.okgo

import com.lzy.okgo.request.GetRequest
import com.lzy.okgo.request.PostRequest
import com.lzy.okgo.request.PutRequest
import okhttp3.OkHttpClient

object OkGo {
    val client: OkHttpClient by lazy { OkHttpClient() }

    fun <T> get(url: String): GetRequest<T> = GetRequest(url)

    fun <T> post(url: String): PostRequest<T> = PostRequest(url)

    fun <T> put(url: String): PutRequest<T> = PutRequest(url)
}
