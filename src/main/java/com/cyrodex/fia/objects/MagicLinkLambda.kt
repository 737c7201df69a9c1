/*
 * Validates a magic-link token for the phone, transaction and activity ids carried by an
 * OtpPromise, using NativeOtpPromise.validateMagicLink. The outcome is posted to the given
 * Handler, so onError or onSuccess runs on that handler's thread.
 */
package com.cyrodex.fia.objects

import android.app.Activity
import android.os.Handler
import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.exceptions.FIAException

class MagicLinkLambda(
    val promise: OtpPromise,
    val merchantId: String,
    val magicToken: String,
    val handler: Handler,
    val onError: (FIAException) -> Unit,
    val onSuccess: () -> Unit
) {
    fun execute() {
        // merchantId is parsed with toInt, so a non-numeric or out-of-range value such as "12a"
        // throws NumberFormatException here and no callback is posted; the Activity cast fails the
        // same way.
        NativeOtpPromise
            .validateMagicLink(
                promise.context as Activity,
                promise.phone,
                merchantId.toInt(),
                promise.transactionId,
                promise.activityId,
                magicToken,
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
        // Posting means the caller's callback runs after validateMagicLink's callback returns, on
        // the handler's looper.
        handler.post { invokeError(function, error) }
    }

    private fun invokeError(function: (FIAException) -> Unit, error: FIAException) = function(error)

    private fun postSuccess(handler: Handler, function: () -> Unit) {
        handler.post { invokeSuccess(function) }
    }

    private fun invokeSuccess(function: () -> Unit) = function()
}
