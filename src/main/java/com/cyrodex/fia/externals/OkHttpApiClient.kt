/*
 * Implements the HttpClient interface on one shared OkHttpClient. Each call builds a per-request
 * object and runs it inside a coroutineScope.
 */
package com.cyrodex.fia.externals

import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.interfaces.HttpClient
import com.cyrodex.fia.objects.HttpResponse
import kotlinx.coroutines.coroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

class OkHttpApiClient : HttpClient {
  /**
   * Read from FIAImpl on every access rather than stored.
   */
  override val baseUrl: String get() = FIAImpl.BASE_URL
  /**
   * A single instance is reused by every request from this client.
   */
  internal val okHttpClient = OkHttpClient()
  override suspend fun get(url: String, removeAuthHeader: Boolean): HttpResponse =
    coroutineScope { HttpGetLambda(url, this@OkHttpApiClient, removeAuthHeader)() }

  override suspend fun postJson(
    url: String,
    json: String,
    headers: Map<String, String>,
    removeAuthHeader: Boolean
  ): HttpResponse =
    coroutineScope { PostStringRequest(url, json, this@OkHttpApiClient, removeAuthHeader, headers)() }

  override suspend fun postBytes(
    url: String,
    bytes: ByteArray,
    headers: Map<String, String>,
    removeAuthHeader: Boolean
  ): HttpResponse =
    coroutineScope { PostBytesRequest(url, bytes, this@OkHttpApiClient, removeAuthHeader, headers)() }

  companion object {
    /**
     * Parsed once and reused for JSON request bodies.
     */
    internal val JSON_MEDIA_TYPE = "application/json".toMediaType()
  }
}
