/*
 * Runs NativeOtpPromise.validateHE for the phone and network verification URL held by an
 * OtpPromise, then sends the result back through the given Handler. The error and success
 * callbacks are posted, not called directly, so they run on the handler's thread rather than on
 * whatever thread validateHE reports from.
 */
package com.cyrodex.fia.objects

import android.app.Activity
import android.os.Handler
import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.exceptions.FIAException

class HeValidateLambda(
    val promise: OtpPromise,
    val handler: Handler,
    val onError: (FIAException) -> Unit,
    val onSuccess: () -> Unit
) {
    fun execute() {
        // promise.context must be an Activity, or the cast throws ClassCastException before any
        // validation starts; merchant key and error handler are read from FIAImpl on each execute
        // call.
        NativeOtpPromise
            .validateHE(
                promise.context as Activity,
                promise.phone,
                promise.networkVerificationUrl,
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
        // Only one of onError or onSuccess is expected per validation; each is queued on the
        // handler's looper.
        handler.post { invokeError(function, error) }
    }

    private fun invokeError(function: (FIAException) -> Unit, error: FIAException) = function(error)

    private fun postSuccess(handler: Handler, function: () -> Unit) {
        handler.post { invokeSuccess(function) }
    }

    private fun invokeSuccess(function: () -> Unit) = function()
}
