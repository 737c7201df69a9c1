package com.cyrodex.fia.objects

import android.os.Handler
import com.cyrodex.fia.FIAImpl

// Runs the native gateway check in the background, tags the resulting promise
// with the function name and additional info, and delivers it to [callback]
// on [handler]'s thread.
internal fun checkGatewayRequest(
    settings: OtpUserSettings,
    phone: String,
    functionName: String,
    additionalInfo: Map<String, String>?,
    deviceSettings: Any?,
    handler: Handler,
    callback: (OtpGatewayPromise) -> Unit
) {
    // Same dispatch as handleOtpRequest: native work runs on IO and only the posted callback
    // returns to handler's thread.
    runIoScopedCallback {
        NativeOtpSettings.checkGateway(
            settings.activity, phone, functionName,
            additionalInfo ?: HashMap(), FIAImpl.merchantKey,
            FIAImpl.merchantAppId, deviceSettings, FIAImpl.errorHandler
        ) { promise ->
            promise.function = functionName
            // A null additionalInfo becomes an empty map here too, so promise.additionalInfo is
            // never null for the callback.
            promise.additionalInfo = additionalInfo ?: HashMap()
            handler.post { callback(promise) }
        }
    }
}
