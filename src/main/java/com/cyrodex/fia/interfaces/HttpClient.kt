/*
 * Suspending GET and POST calls, with JSON or raw bytes, each returning an HttpResponse; headers
 * default to empty and removeAuthHeader to false.
 */
package com.cyrodex.fia.interfaces

import com.cyrodex.fia.objects.HttpResponse

interface HttpClient {
    val baseUrl: String
    suspend fun get(url: String, removeAuthHeader: Boolean = false): HttpResponse
    suspend fun postJson(url: String, json: String, headers: Map<String, String> = emptyMap(), removeAuthHeader: Boolean = false): HttpResponse
    suspend fun postBytes(url: String, bytes: ByteArray, headers: Map<String, String> = emptyMap(), removeAuthHeader: Boolean = false): HttpResponse
}
