/*
 * Holds a decoded OTP request response; every property has a default, so keys missing from the
 * serialized input decode without error.
 */
package com.cyrodex.fia.data_objects

import com.cyrodex.fia.objects.OtpGateway
import kotlinx.serialization.Serializable

@Serializable
data class RequestOtpResponseData(
    val transaction_id: String = "",
    val auth_type: String = "",
    val network_verification_url: String? = null,
    val digit_count: Int? = null,
    val initiate_url: String? = null,
    val authenticated: Boolean = false,
    val gateways: List<OtpGateway> = listOf()
)
