/*
 * Requests an OTP through a gateway the caller has already chosen. It gathers the device checks,
 * builds the request parameters with that gateway number, and reports the resulting OtpPromise, or
 * its error form, through the callback.
 */
package com.cyrodex.fia.objects

import android.app.Activity

/**
 * Picks an OTP gateway and returns an OtpPromise through the callback.
 */
internal object NativeOtpGatewayPromise {
    fun pick(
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
    ) {
        // The activity id and blocked flag come from the caller; no new in-app phone verification
        // is run here.
        NativeOtpSettings.execute(activity) { deviceSettings ->
            NativeOtpSettings.requestOtp(
                activity, phone, activityId, isBlocked,
                NativeOtpSettings.params(
                    deviceSettings as FIASettings, activityId, phone, function, additionalInfo, chosenGateway
                ),
                callback
            )
        }
    }
}
