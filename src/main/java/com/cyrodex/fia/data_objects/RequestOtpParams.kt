/*
 * Carries the serializable inputs of an OTP request; additional_info and gateway default to null
 * when omitted.
 */
package com.cyrodex.fia.data_objects

import kotlinx.serialization.Serializable

/**
 * Renaming a property changes its serialized key, including its spelling.
 */
@Serializable
data class RequestOtpParams (
    val activity_id: String,
    val phone: String,
    val is_network_permision: Boolean,
    val is_misscall_permision: Boolean,
    val function: String,
    val is_whatsapp_permision: Boolean,
    val additional_info: Map<String, String>? = null,
    val gateway: Int? = null
)
