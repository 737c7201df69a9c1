/*
 * Runs one blocking OkHttp GET and returns the status code, raw body bytes and their UTF-8 text.
 * The status code is not checked here, so callers decide what a non-2xx response means.
 */
package com.cyrodex.fia.externals

import android.util.Log
import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.exceptions.BadConnectionException
import com.cyrodex.fia.objects.HttpResponse
import okhttp3.Request

internal class HttpGetLambda(
  private val url: String,
  private val client: OkHttpApiClient,
  private val removeAuthHeader: Boolean
) {
  suspend operator fun invoke(): HttpResponse {
    if (FIAImpl.isDebug()) Log.i("HTTP GET URL", url)
    val request = Request.Builder()
      .apply {
        // The bearer value is the merchant key. Callers that pass removeAuthHeader skip the
        // header.
        if (!removeAuthHeader) addHeader("Authorization", "Bearer ${FIAImpl.merchantKey}")
      }
      .url(url)
      .build()
    // The use block closes the response even when reading the body throws.
    return client.okHttpClient
      .newCall(request)
      .execute()
      .use { response ->
        val bytes = response.body?.byteStream()?.readBytes() ?: throw BadConnectionException()
        val string = String(bytes, Charsets.UTF_8)
        response.body?.close()
        HttpResponse(response.code, bytes, string)
      }
  }
}
