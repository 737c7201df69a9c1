/*
 * Holds an HTTP status code together with the response body, both as raw bytes and as text.
 */
package com.cyrodex.fia.objects

data class HttpResponse(val code: Int, val bytes: ByteArray, val string: String) {
    // Compares the byte content instead of the array reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match, so a subclass instance is never equal to an HttpResponse.
        if (javaClass != other?.javaClass) return false

        other as HttpResponse

        if (code != other.code) return false
        if (!bytes.contentEquals(other.bytes)) return false
        if (string != other.string) return false

        return true
    }

    /**
     * Follows equals: equal byte content gives equal hashes even when the arrays are distinct
     * objects.
     */
    override fun hashCode(): Int {
        var result = code
        result = 31 * result + bytes.contentHashCode()
        result = 31 * result + string.hashCode()
        return result
    }
}
