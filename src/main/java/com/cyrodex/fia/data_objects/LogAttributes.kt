/*
 * Carries the SDK-specific fields of a serialized log entry; request and response can be null.
 */
package com.cyrodex.fia.data_objects

import kotlinx.serialization.Serializable

@Serializable
internal data class LogAttributes(
    val merchantKey: String,
    val sdkVersion: String,
    val environment: String,
    val phone: String,
    val request: String?,
    val response: String?
)
