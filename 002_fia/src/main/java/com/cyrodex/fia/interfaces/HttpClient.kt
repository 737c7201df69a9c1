package com.cyrodex.fia.interfaces

import com.cyrodex.fia.objects.HttpResponse

/**
 * HTTP client used inside the SDK; the relative URLs it gets are read against baseUrl.
 */
internal interface HttpClient {
    val baseUrl: String
    /**
     * Returns null when no response is available; removeAuthHeader leaves out the auth header for
     * that one request.
     */
    suspend fun postJson(
        url: String,
        json: String,
        headers: Map<String, String> = emptyMap(),
        removeAuthHeader: Boolean = false
    ): HttpResponse?
}
