/*
 * Serializable OTP response extending BaseResponse; a missing data falls back to a
 * default-constructed RequestOtpResponseData.
 */
package com.cyrodex.fia.data_objects

import kotlinx.serialization.Serializable

@Serializable
internal data class RequestOtpResponse(
    val data: RequestOtpResponseData = RequestOtpResponseData(),
): BaseResponse()
