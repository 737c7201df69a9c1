/*
 * Sends one blocking HTTP POST with a string body through the OkHttp client held by the session.
 * It returns the status code, the raw body bytes and their string decoding. Unless skipAuth is
 * set, a bearer Authorization header from FIAImpl.merchantKey precedes the caller's headers. The
 * body carries OkHttpApiClient's JSON media type. In debug mode both the URL and the built request
 * are logged.
 */
package com.cyrodex.fia.externals

import android.util.Log
import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.exceptions.BadConnectionException
import com.cyrodex.fia.objects.HttpResponse
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class PostStringRequest (
    private val url: String,
    private val body: String,
    private val session: OkHttpApiClient,
    private val skipAuth: Boolean,
    private val headers: Map<String, String>
) {
    operator fun invoke(): HttpResponse {
        if (FIAImpl.isDebug()) {
            Log.i("HTTP POST URL", url)
        }
        val requester = Request.Builder()
        if (!skipAuth) {
            requester.addHeader("Authorization", "Bearer ${FIAImpl.merchantKey}")
        }
        // Headers are appended rather than replaced, so duplicate names end up with several
        // values.
        for ((k, v) in headers) {
            requester.addHeader(k, v)
        }
        val request = requester
            .url(url)
            .post(body.toRequestBody(OkHttpApiClient.JSON_MEDIA_TYPE))
            .build()
        if (FIAImpl.isDebug()) {
            Log.i("HTTP POST REQUEST", request.toString())
        }
        // execute() blocks the calling thread; use closes the response on every path, including
        // the exception for a missing body.
        session.okHttpClient.newCall(request).execute().use { response ->
            if (response.body == null) {
                throw BadConnectionException()
            }
            val bytes = response.body!!.byteStream().readBytes()
            // The string uses the platform default charset, while the bytes stay available
            // undecoded for callers.
            val string = String(bytes)
            response.body!!.close()
            return HttpResponse(response.code, bytes, string)
        }
    }
}
