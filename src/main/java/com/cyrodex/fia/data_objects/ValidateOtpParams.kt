/*
 * Serializable holder pairing an OTP id and its code with an activity id.
 */
package com.cyrodex.fia.data_objects

import kotlinx.serialization.Serializable

@Serializable
internal data class ValidateOtpParams(
    val otp_id: String,
    val otp: String,
    val activity_id: String,
)
