package com.cyrodex.fia.objects

import android.app.Activity
import com.cyrodex.fia.exceptions.FIAException

/**
 * Native validators for OTP, HE and Magic Link. Each one reports through only one of onFailed or
 * onValidated.
 */
internal object NativeOtpPromise {
    external fun validateOtp(
        activity: Activity,
        phone: String,
        otp: String,
        otpId: String,
        activityId: String,
        merchantKey: String,
        uploadLogFn: (String, Exception, String, String) -> Unit,
        onFailed: (FIAException) -> Unit,
        onValidated: () -> Unit
    )

    /**
     * networkVerificationUrl may be null.
     */
    external fun validateHE(
        activity: Activity,
        phone: String,
        networkVerificationUrl: String?,
        merchantKey: String,
        uploadLogFn: (String, Exception, String, String) -> Unit,
        onFailed: (FIAException) -> Unit,
        onValidated: () -> Unit
    )

    external fun validateMagicLink(
        activity: Activity,
        phone: String,
        merchantId: Int,
        otpId: String,
        activityId: String,
        token: String,
        merchantKey: String,
        uploadLogFn: (String, Exception, String, String) -> Unit,
        onFailed: (FIAException) -> Unit,
        onValidated: () -> Unit
    )
}
