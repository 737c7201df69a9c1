package com.cyrodex.fia.data_objects

import kotlinx.serialization.Serializable

/**
 * One crash log as the log API takes it; the SDK's own fields go in attributes.
 */
@Serializable
internal data class LogEntry(
    val timestamp: Long,
    val logtype: String,
    val service: String,
    val hostname: String,
    val message: String,
    val attributes: LogAttributes
)
