package com.cyrodex.fia.objects

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.interfaces.OtpGateway
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Each gateway call resolves native settings first, then runs the gateway check off the main
 * thread and reports back through a main-looper handler.
 */
class OtpUserSettings(private val activity: Activity) : OtpGateway<OtpGatewayPromise> {
    private fun run(
        phone: String,
        function: String,
        additionalInfo: Map<String, String>?,
        callback: (OtpGatewayPromise) -> Unit,
    ) {
        // The handler is created inside this callback, so whatever the check produces is posted to
        // the main thread no matter which thread delivers the settings.
        NativeOtpSettings.instance.execute(activity) { nativeUserSettings ->
            Handler(Looper.getMainLooper()).let { handler ->
                runInBackground {
                    // Merchant key, app id and error handler are read from FIAImpl.api when the
                    // check runs, not when this object is built.
                    OtpGatewayCheckLambda(this, nativeUserSettings, handler, callback)
                        .execute(
                            activity, phone, function, additionalInfo,
                            FIAImpl.api.merchantKey,
                            FIAImpl.api.merchantAppId,
                            FIAImpl.api.errorHandler
                        )
                }
            }
        }
    }

    // Runs the block on a new thread, which blocks until the IO work is done
    private fun runInBackground(suspendCallable: suspend () -> Unit) {
        // A fresh thread per call keeps runBlocking off the caller's thread; the thread ends once
        // the IO block returns.
        Thread { runBlocking { withContext(Dispatchers.IO) { suspendCallable() } } }.start()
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

    /**
     * The function name sent for this flow contains a space, unlike the other three.
     */
    override fun forgetPassword(
        phone: String,
        additionalInfo: Map<String, String>?,
        callback: (OtpGatewayPromise) -> Unit
    ) = run(phone, "forget password", additionalInfo, callback)
}
