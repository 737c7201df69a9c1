/*
 * Implements the four OtpGateway requests by tagging each with a function name and sending all of
 * them through one private path. Each request first gathers device settings through
 * NativeOtpSettings, then passes those settings, a main-looper Handler and the caller's callback
 * to checkGatewayRequest. The wrapped Activity is used both for the settings lookup and, as this
 * object, for the gateway check.
 */
package com.cyrodex.fia.objects

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.cyrodex.fia.interfaces.OtpGateway

class OtpUserSettings(internal val activity: Activity) : OtpGateway<OtpGatewayPromise> {
    /**
     * function is the request-type label that checkGatewayRequest receives; additionalInfo may be
     * null and is passed on unchanged.
     */
    private fun run(
        phone: String,
        function: String,
        additionalInfo: Map<String, String>?,
        callback: (OtpGatewayPromise) -> Unit,
    ) {
        // A fresh main-looper Handler is made for every request once device settings arrive, so
        // anything posted through it runs on the main thread.
        NativeOtpSettings.execute(activity) { deviceSettings ->
            Handler(Looper.getMainLooper()).let { handler ->
                // Merchant key, app id and error handler are read from FIAImpl when the check
                // runs, not when this object is built.
                checkGatewayRequest(this, phone, function, additionalInfo, deviceSettings, handler, callback)
            }
        }
    }

    override fun login(
        phone: String,
        additionalInfo: Map<String, String>?,
        callback: (OtpGatewayPromise) -> Unit
    ) = run(phone, "login", additionalInfo, callback)

    override fun register(
        phone: String,
        additionalInfo: Map<String, String>?,
        callback: (OtpGatewayPromise) -> Unit
    ) = run(phone, "register", additionalInfo, callback)

    override fun transaction(
        phone: String,
        additionalInfo: Map<String, String>?,
        callback: (OtpGatewayPromise) -> Unit
    ) = run(phone, "transaction", additionalInfo, callback)

    override fun forgetPassword(
        phone: String,
        additionalInfo: Map<String, String>?,
        callback: (OtpGatewayPromise) -> Unit
    ) = run(phone, "forget password", additionalInfo, callback)
}
