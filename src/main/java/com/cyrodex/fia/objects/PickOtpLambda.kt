/*
 * Sends the user's chosen gateway, together with the phone, function, additional info, activity id
 * and blocked flag from an OtpGatewayPromise, to NativeOtpGatewayPromise.pick. The resulting
 * OtpPromise is posted to the given Handler so the callback runs on its thread.
 */
package com.cyrodex.fia.objects

import android.app.Activity
import android.os.Handler
import com.cyrodex.fia.FIAImpl

class PickOtpLambda(
    val promise: OtpGatewayPromise,
    val chosenGateway: Int,
    val handler: Handler,
    val callback: (OtpPromise) -> Unit
) {
    fun execute() {
        // Merchant key, app id and error handler are read from FIAImpl on each execute; a
        // non-Activity context makes the cast throw first.
        NativeOtpGatewayPromise
            .pick(
                promise.context as Activity,
                promise.phone,
                promise.function,
                promise.additionalInfo,
                promise.activityId,
                promise.blocked,
                chosenGateway,
                FIAImpl.merchantKey,
                FIAImpl.merchantAppId,
                FIAImpl.errorHandler
            ) {
                postCallback(handler, callback, it)
            }
    }
    private fun postCallback(handler: Handler, function: (OtpPromise) -> Unit, promise: OtpPromise) {
        // The new OtpPromise reaches callback only after the handler's looper runs this posted
        // task.
        handler.post { invokeCallback(function, promise) }
    }

    private fun invokeCallback(function: (OtpPromise) -> Unit, promise: OtpPromise) = function(promise)
}
