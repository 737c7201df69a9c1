package com.cyrodex.fia.interfaces

import android.content.Context
import com.cyrodex.fia.data_objects.BaseResponse
import com.cyrodex.fia.data_objects.RequestOtpParams
import com.cyrodex.fia.data_objects.RequestOtpResponse
import com.cyrodex.fia.data_objects.ValidateMagicLinkParams
import com.cyrodex.fia.data_objects.ValidateOtpParams
import com.cyrodex.fia.exceptions.FIAException

/**
 * Callbacks take a non-null FIAException, so an exception object is passed even on success.
 */
internal interface PhoneVerificationService {
    fun requestOtp(
        phone: String,
        params: RequestOtpParams,
        callback: (RequestOtpResponse, FIAException) -> Unit
    )

    fun requestOtpWithOptions(
        phone: String,
        params: ValidateOtpParams,
        callback: (BaseResponse, FIAException) -> Unit
    )

    /**
     * Checks the phone against a network verification URL supplied by the caller rather than built
     * from the base URL.
     */
    fun verifyNetworkAccess(
        phone: String,
        networkVerificationUrl: String,
        callback: (FIAException) -> Unit,
    )

    fun initiateNetworkVerification(
        context: Context,
        phone: String,
        initiateUrl: String,
        callback: (FIAException) -> Unit,
    )

    /**
     * The callback gets two strings, the second nullable, alongside the exception.
     */
    fun initiateNetworkVerificationWithResult(
        context: Context,
        phone: String,
        initiateUrl: String,
        callback: (String, String?, FIAException) -> Unit,
    )

    fun verifyOtp(
        phone: String,
        params: ValidateMagicLinkParams,
        callback: (FIAException) -> Unit,
    )
}
