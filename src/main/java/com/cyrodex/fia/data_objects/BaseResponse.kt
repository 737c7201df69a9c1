/*
 * Shared serializable reply fields; defaults let decoding proceed when the server omits any of
 * them.
 */
package com.cyrodex.fia.data_objects

import kotlinx.serialization.Serializable

@Serializable
internal open class BaseResponse(
    val status: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val code: String? = null
)
