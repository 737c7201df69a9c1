package com.cyrodex.fia.objects

import android.app.Activity
import com.cyrodex.fia.data_objects.RequestOtpParams
import com.cyrodex.fia.externals.ServiceLocator
import com.cyrodex.fia.interfaces.AuthActions
import com.cyrodex.fia.interfaces.DeviceCheck
import com.cyrodex.fia.interfaces.KeypazVerifier
import com.cyrodex.fia.interfaces.PhoneVerificationService

internal class OtpSettings internal constructor(private val activity: Activity): AuthActions<OtpPromise> {
    private val otpSender: KeypazVerifier = ServiceLocator.getStore()
    private val api: PhoneVerificationService = ServiceLocator.getVerificationService()
    private val settingsProvider: DeviceCheck = ServiceLocator.createDeviceInfo(activity)

    private fun requestOtp(
        phone: String,
        function: String,
        callback: (OtpPromise) -> Unit
    ) {
        val settings = FIASettings(
            withNetworkPermission = settingsProvider.isRooted(),
            withMiscallPermission = settingsProvider.isEmulator(),
            withWhatsappPermission = settingsProvider.isHooked(),
        )

        otpSender.verifyPhoneInApp(
            activity = activity,
            phone = phone,
        ) { activityId, blocked, e ->
            return@verifyPhoneInApp if (e != null) {
                callback(OtpPromise(e))
            } else {
                api.requestOtp(
                    phone, RequestOtpParams(
                        keypazId = activityId,
                        triggersNetworkPermission = settings.withNetworkPermission,
                        triggersMiscallPermission = settings.withMiscallPermission,
                        phoneNumber = phone,
                        channel = function,
                        triggersWhatsappPermission = settings.withWhatsappPermission
                    )
                ) { result, f ->
                    return@requestOtp if (f != null) {
                        callback(OtpPromise(f))
                    } else {
                        callback(
                            OtpPromise(
                                context = activity,
                                phone = phone,
                                keypazId = activityId,
                                keypazIsBlocked = blocked,
                                trxId = result.data.transaction_id,
                                authenticationType = result.data.auth_type,
                                otpDigitCount = result.data.digit_count,
                                networkVerificationUrl = result.data.network_verification_url,
                                initiateUrl = result.data.initiate_url,
                                miscallListenerGranted = settings.withMiscallPermission,
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * This method enables you to perform OTP-request using the login function.
     *
     * @param [phone] An international phone number, for example: +628xxx, +60xxx.
     */
    override fun login(phone: String, callback: (OtpPromise) -> Unit) {
        requestOtp(phone, "login", callback)
    }

    /**
     * This method enables you to perform activity-request using the register function.
     *
     * @param [phone] An international phone number, for example: +628xxx, +60xxx.
     */
    override fun register(phone: String, callback: (OtpPromise) -> Unit) {
        requestOtp(phone, "register", callback)
    }

    /**
     * This method enables you to perform activity-request using the transaction function.
     *
     * @param [phone] An international phone number, for example: +628xxx, +60xxx.
     */
    override fun transaction(phone: String, callback: (OtpPromise) -> Unit) {
        requestOtp(phone, "transaction", callback)
    }

    /**
     * This method enables you to perform activity-request using the forget password function.
     *
     * @param [phone] An international phone number, for example: +628xxx, +60xxx.
     */
    override fun forgetPassword(phone: String, callback: (OtpPromise) -> Unit) {
        requestOtp(phone, "forget password", callback)
    }
}
