package com.cyrodex.fia.objects

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.externals.ExternalServices
import com.cyrodex.fia.interfaces.OtpGateway
import com.cyrodex.fia.zerotap.WhatsappZeroTap
import com.cyrodex.fia.zerotap.ZeroTapOtpBus
import kotlinx.coroutines.runBlocking

class OtpSettings(private val activity: Activity) : OtpGateway<OtpPromise> {

    private fun requestOtp(
        phone: String,
        function: String,
        additionalInfo: Map<String, String>?,
        callback: (OtpPromise) -> Unit,
    ) {
        // Clears any zero tap otp left from an earlier request and re-sends the handshake before
        // the new otp can arrive.
        ZeroTapOtpBus.reset()
        WhatsappZeroTap.sendHandshake(activity)
        // The payload may be null, and that nullness sets the miscall listener flag passed below.
        NativeOtpSettings.instance.execute(activity) { payload ->
            val mainHandler = Handler(Looper.getMainLooper())

            runInBackground {
                try {
                    val data = ExternalServices.otpRequester().request(
                        payload,
                        phone,
                        function,
                        additionalInfo
                    )

                    mainHandler.post {
                        callback(
                            OtpPromise(
                                activity,
                                phone,
                                data.activityId ?: "",
                                data.keypazIsBlocked ?: false,
                                data.trxId ?: "",
                                data.authenticationType ?: "",
                                data.otpDigitCount,
                                data.networkVerificationUrl,
                                data.initiateUrl,
                                payload != null,
                            )
                        )
                    }
                } catch (e: Exception) {
                    if (FIAImpl.api.isDebug()) e.printStackTrace()

                    mainHandler.post {
                        // Any exception becomes a failure-only promise, so the callback always
                        // gets a promise instead of an error.
                        callback(OtpPromise(e.fia()))
                    }
                }
            }
        }
    }

    private fun runInBackground(block: suspend () -> Unit) {
        Thread { runBlockingTask(block) }.start()
    }

    private fun runBlockingTask(block: suspend () -> Unit) {
        runBlocking {
            block()
        }
    }

    override fun login(phone: String, additionalInfo: Map<String, String>?, callback: (OtpPromise) -> Unit) {
        requestOtp(phone, "login", additionalInfo, callback)
    }

    override fun register(phone: String, additionalInfo: Map<String, String>?, callback: (OtpPromise) -> Unit) {
        requestOtp(phone, "register", additionalInfo, callback)
    }

    override fun transaction(phone: String, additionalInfo: Map<String, String>?, callback: (OtpPromise) -> Unit) {
        requestOtp(phone, "transaction", additionalInfo, callback)
    }

    override fun forgetPassword(phone: String, additionalInfo: Map<String, String>?, callback: (OtpPromise) -> Unit) {
        // The function name sent for this flow holds a space, unlike the other three.
        requestOtp(phone, "forget password", additionalInfo, callback)
    }
}
