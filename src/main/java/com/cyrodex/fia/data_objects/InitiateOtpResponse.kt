/*
 * Adds an OTP data payload to the shared reply fields; data defaults to an empty instance.
 */
package com.cyrodex.fia.data_objects

import kotlinx.serialization.Serializable

@Serializable
internal data class InitiateOtpResponse(
    val data: InitiateOtpResponseData = InitiateOtpResponseData()
): BaseResponse()
