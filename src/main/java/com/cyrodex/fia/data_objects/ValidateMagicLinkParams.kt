/*
 * Magic-link validation parameters; all properties but otp must be supplied when constructing or
 * decoding.
 */
package com.cyrodex.fia.data_objects

import kotlinx.serialization.Serializable

@Serializable
data class ValidateMagicLinkParams(
    val merchant_id: Int,
    val otp_id: String,
    val activity_id: String,
    val token: String,
    val otp: String = "1234"
)
