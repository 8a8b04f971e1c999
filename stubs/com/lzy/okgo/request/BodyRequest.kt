// Replaces OkGo's BodyRequest, PostRequest and PutRequest (com.lzy.okgo.request): parameters go into a form
// body, or into a multipart body when a file is added or isMultipart(true) is set.
package com.lzy.okgo.request

import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import java.net.URLConnection

/**
 * Unlike OkGo's BodyRequest, there is no upJson, upString or upBytes here, and no upload progress
 * is reported; only form parameters and added files make up the body.
 */
abstract class BodyRequest<T, R : BodyRequest<T, R>>(url: String, private val method: String) : Request<T, R>(url) {
    private val files = LinkedHashMap<String, File>()
    private var multipart = false

    fun isMultipart(isMultipart: Boolean): R {
        multipart = isMultipart
        return self()
    }

    fun params(key: String, file: File): R {
        files[key] = file
        return self()
    }

    override fun buildRequest(): okhttp3.Request {
        val body: RequestBody = if (multipart || files.isNotEmpty()) {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            params.forEach { (k, v) -> builder.addFormDataPart(k, v) }
            files.forEach { (k, f) ->
                val type = URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream"
                builder.addFormDataPart(k, f.name, RequestBody.create(MediaType.get(type), f))
            }
            if (params.isEmpty() && files.isEmpty()) FormBody.Builder().build() else builder.build()
        } else {
            val builder = FormBody.Builder()
            params.forEach { (k, v) -> builder.add(k, v) }
            builder.build()
        }
        return requestBuilder().url(url).method(method, body).build()
    }
}

class PostRequest<T>(url: String) : BodyRequest<T, PostRequest<T>>(url, "POST")

class PutRequest<T>(url: String) : BodyRequest<T, PutRequest<T>>(url, "PUT")
