package com.cyrodex.fia.objects

import android.os.Handler
import com.cyrodex.fia.FIAImpl

// Runs the native OTP request in the background and delivers the resulting
// promise to [callback] on [handler]'s thread.
internal fun handleOtpRequest(
    settings: OtpSettings,
    phone: String,
    function: String,
    additionalInfo: Map<String, String>?,
    deviceSettings: Any?,
    handler: Handler,
    callback: (OtpPromise) -> Unit
) {
    // The native callback may run on any thread, so the promise is posted to handler rather than
    // passed straight to callback, keeping callers on the handler's thread.
    runIoCallback {
        NativeOtpSettings.handler(
            settings.activity, phone, function,
            additionalInfo ?: HashMap(), FIAImpl.merchantKey,
            FIAImpl.merchantAppId, deviceSettings, FIAImpl.errorHandler
        ) { promise ->
            handler.post { callback(promise) }
        }
    }
}
