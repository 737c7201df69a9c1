package com.cyrodex.fia.objects

import android.app.Activity

/**
 * Native entry point that picks an OTP gateway and returns an OtpPromise through the callback.
 */
internal object NativeOtpGatewayPromise {
    external fun pick(
        activity: Activity,
        phone: String,
        function: String,
        additionalInfo: Map<String, String>,
        activityId: String,
        isBlocked: Boolean,
        chosenGateway: Int,
        merchantKey: String,
        merchantAppId: String,
        uploadLogFn: (String, Exception, String, String) -> Unit,
        callback: (OtpPromise) -> Unit
    )
}
