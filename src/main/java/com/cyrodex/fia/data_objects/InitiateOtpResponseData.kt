/*
 * Payload of an OTP request reply; transaction_id falls back to empty when the response lacks it.
 */
package com.cyrodex.fia.data_objects

import kotlinx.serialization.Serializable

@Serializable
internal data class InitiateOtpResponseData(
    val transaction_id: String = ""
)
