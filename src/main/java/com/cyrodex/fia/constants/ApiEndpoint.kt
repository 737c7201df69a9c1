/*
 * Lists the OTP API endpoints, each turning its relative path into a full request URL.
 */
package com.cyrodex.fia.constants

import com.cyrodex.fia.FIAImpl

internal enum class ApiEndpoint(path: String) {
    REQUEST_OTP("/v1/otp/fia"),
    VALIDATE_OTP("/v1/otp/fia/validate"),
    MAGIC_LINK_VERIFICATION("/v1/otp/verification-magic-link"),
    VERIFICATION_STATUS("/v1/otp/fia/verification-status"),
    GATEWAYS("/v1/otp/fia/gateways");

    /**
     * Built once per constant when the enum is initialized; path itself is not kept as a property.
     */
    val url = FIAImpl.BASE_URL + path
}
