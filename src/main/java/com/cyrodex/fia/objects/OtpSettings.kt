package com.cyrodex.fia.objects

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.cyrodex.fia.interfaces.OtpGateway
import com.cyrodex.fia.zerotap.WhatsappZeroTap
import com.cyrodex.fia.zerotap.ZeroTapOtpBus

class OtpSettings(internal val activity: Activity) : OtpGateway<OtpPromise> {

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
        // The device settings (the device checks) decide the permissions the request reports.
        NativeOtpSettings.execute(activity) { deviceSettings ->
            handleOtpRequest(
                this, phone, function, additionalInfo, deviceSettings,
                Handler(Looper.getMainLooper()), callback
            )
        }
    }

    /**
     * This method enables you to perform OTP-request using the login function.
     *
     * @param [phone] An international phone number, for example: +628xxx, +60xxx.
     */
    override fun login(phone: String, additionalInfo: Map<String, String>?, callback: (OtpPromise) -> Unit) {
        requestOtp(phone, "login", additionalInfo, callback)
    }

    /**
     * This method enables you to perform activity-request using the register function.
     *
     * @param [phone] An international phone number, for example: +628xxx, +60xxx.
     */
    override fun register(phone: String, additionalInfo: Map<String, String>?, callback: (OtpPromise) -> Unit) {
        requestOtp(phone, "register", additionalInfo, callback)
    }

    /**
     * This method enables you to perform activity-request using the transaction function.
     *
     * @param [phone] An international phone number, for example: +628xxx, +60xxx.
     */
    override fun transaction(phone: String, additionalInfo: Map<String, String>?, callback: (OtpPromise) -> Unit) {
        requestOtp(phone, "transaction", additionalInfo, callback)
    }

    /**
     * This method enables you to perform activity-request using the forget password function.
     *
     * @param [phone] An international phone number, for example: +628xxx, +60xxx.
     */
    override fun forgetPassword(phone: String, additionalInfo: Map<String, String>?, callback: (OtpPromise) -> Unit) {
        // The function name sent for this flow holds a space, unlike the other three.
        requestOtp(phone, "forget password", additionalInfo, callback)
    }
}
