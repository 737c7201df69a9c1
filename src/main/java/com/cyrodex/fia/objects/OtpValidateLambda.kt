/*
 * Checks a user-entered OTP against the phone, transaction id and activity id held by an
 * OtpPromise, using NativeOtpPromise.validateOtp. Results are posted to the given Handler so
 * onError or onSuccess runs on that handler's thread, not the validator's.
 */
package com.cyrodex.fia.objects

import android.app.Activity
import android.os.Handler
import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.exceptions.FIAException

class OtpValidateLambda(
    val promise: OtpPromise,
    val otp: String,
    val handler: Handler,
    val onError: (FIAException) -> Unit,
    val onSuccess: () -> Unit
) {
    fun execute() {
        // promise.context must be an Activity, or the cast throws before validation; merchant key
        // and error handler come from FIAImpl at call time.
        NativeOtpPromise
            .validateOtp(
                promise.context as Activity,
                promise.phone,
                otp,
                promise.transactionId,
                promise.activityId,
                FIAImpl.merchantKey,
                FIAImpl.errorHandler,
                {
                    postError(handler, onError, it)
                },
                {
                    postSuccess(handler, onSuccess)
                }
            )
    }

    private fun postError(handler: Handler, function: (FIAException) -> Unit, error: FIAException) {
        // Posting defers the callback until the handler's looper reaches it.
        handler.post { invokeError(function, error) }
    }

    private fun invokeError(function: (FIAException) -> Unit, error: FIAException) = function(error)

    private fun postSuccess(handler: Handler, function: () -> Unit) {
        handler.post { invokeSuccess(function) }
    }

    private fun invokeSuccess(function: () -> Unit) = function()
}
