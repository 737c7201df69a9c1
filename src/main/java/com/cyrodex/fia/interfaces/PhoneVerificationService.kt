/*
 * Internal contract for checking a phone number by OTP, network access or magic link, with every
 * result handed to a callback. Each method takes the phone plus either a params object or a URL.
 * Callbacks receive a nullable response object and a nullable FIAException, so callers must check
 * both.
 */
package com.cyrodex.fia.interfaces

import android.content.Context
import com.cyrodex.fia.data_objects.BaseResponse
import com.cyrodex.fia.data_objects.RequestOtpParams
import com.cyrodex.fia.data_objects.RequestOtpResponse
import com.cyrodex.fia.data_objects.ValidateMagicLinkParams
import com.cyrodex.fia.data_objects.ValidateOtpParams
import com.cyrodex.fia.exceptions.FIAException

internal interface PhoneVerificationService {
    fun requestOtp(
        phone: String,
        params: RequestOtpParams,
        callback: (RequestOtpResponse?, FIAException?) -> Unit
    )

    /**
     * Answers with the gateways the phone may pick from, or that it is already authenticated.
     */
    fun checkGateway(
        phone: String,
        params: RequestOtpParams,
        callback: (RequestOtpResponse?, FIAException?) -> Unit
    )

    /**
     * Answers with a BaseResponse, not the RequestOtpResponse that requestOtp and checkGateway
     * share.
     */
    fun validateOtp(
        phone: String,
        params: ValidateOtpParams,
        callback: (BaseResponse?, FIAException?) -> Unit
    )

    fun verifyNetworkAccess(
        phone: String,
        networkVerificationUrl: String,
        callback: (FIAException?) -> Unit,
    )

    /**
     * Takes the same inputs as initiateNetworkVerificationWithResult, but its callback gets only
     * the optional exception, with no merchant id or token.
     */
    fun initiateNetworkVerification(
        context: Context,
        phone: String,
        initiateUrl: String,
        callback: (FIAException?) -> Unit,
    )

    /**
     * The callback gets the merchant id and the token alongside the exception.
     */
    fun initiateNetworkVerificationWithResult(
        context: Context,
        phone: String,
        initiateUrl: String,
        callback: (String, String, FIAException?) -> Unit,
    )

    fun validateMagicLink(
        phone: String,
        params: ValidateMagicLinkParams,
        callback: (FIAException?) -> Unit,
    )
}
