/*
 * Sends one blocking HTTP POST of a raw byte array through the OkHttp client held by the session.
 * It returns the status code, the body bytes and the same bytes decoded as a string. Unless
 * skipAuth is set, a bearer Authorization header built from FIAImpl.merchantKey goes in before the
 * caller's headers. The body is labelled with OkHttpApiClient's JSON media type.
 */
package com.cyrodex.fia.externals

import android.util.Log
import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.exceptions.BadConnectionException
import com.cyrodex.fia.objects.HttpResponse
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class PostBytesRequest (
    private val url: String,
    private val body: ByteArray,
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
        // addHeader appends, so a caller-supplied Authorization adds a second value instead of
        // replacing the bearer header.
        for ((k, v) in headers) {
            requester.addHeader(k, v)
        }
        val request = requester
            .url(url)
            .post(body.toRequestBody(OkHttpApiClient.JSON_MEDIA_TYPE))
            .build()
        // execute() blocks until the response arrives; use closes the response even when an
        // exception is thrown.
        session.okHttpClient.newCall(request).execute().use { response ->
            if (response.body == null) {
                throw BadConnectionException()
            }
            val bytes = response.body!!.byteStream().readBytes()
            // Decodes with the platform default charset.
            val string = String(bytes)
            response.body!!.close()
            return HttpResponse(response.code, bytes, string)
        }
    }
}
