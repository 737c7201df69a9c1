package com.cyrodex.fia.objects

import android.app.Activity

/**
 * Native OTP setup: execute hands a result to handler, and handler or checkGateway later takes
 * that same result back.
 */
internal object NativeOtpSettings {
    external fun execute(
        activity: Activity,
        handler: (Any) -> Unit
    )
    external fun handler(
        activity: Activity,
        phone: String,
        function: String,
        additionalInfo: Map<String, String>,
        merchantKey: String,
        merchantAppId: String,
        result: Any,
        uploadLogFn: (String, Exception, String, String) -> Unit,
        callback: (OtpPromise) -> Unit
    )

    external fun checkGateway(
        activity: Activity,
        phone: String,
        function: String,
        additionalInfo: Map<String, String>,
        merchantKey: String,
        merchantAppId: String,
        result: Any,
        uploadLogFn: (String, Exception, String, String) -> Unit,
        callback: (OtpGatewayPromise) -> Unit
    )
}
