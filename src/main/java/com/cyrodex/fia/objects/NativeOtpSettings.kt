/*
 * Builds and sends OTP requests for a phone number. execute gathers the device checks into an
 * FIASettings. handler and checkGateway then verify the phone in-app through the keypaz verifier,
 * which yields an activity id and a blocked flag, and pass these with the settings to params.
 * handler continues to requestOtp and yields an OtpPromise, while checkGateway asks the server for
 * the available gateways and yields an OtpGatewayPromise. An error at any stage goes to the
 * callback as the promise's error form, and later stages are skipped.
 */
package com.cyrodex.fia.objects

import android.app.Activity
import com.cyrodex.fia.data_objects.RequestOtpParams
import com.cyrodex.fia.externals.DeviceStatusChecker
import com.cyrodex.fia.externals.ServiceLocator
import com.cyrodex.fia.interfaces.KeypazVerifier
import com.cyrodex.fia.interfaces.PhoneVerificationService

/**
 * OTP setup: execute hands the device checks to handler, and handler or checkGateway later takes
 * that same result back.
 */
internal object NativeOtpSettings {
    private val keypazVerifier: KeypazVerifier = ServiceLocator.getKeypazVerifier()
    private val api: PhoneVerificationService = ServiceLocator.getVerificationService()

    /**
     * Runs the three device checks synchronously and passes the result to handler typed as Any.
     * Later steps cast it back to FIASettings, so that same object must be passed on as
     * deviceSettings.
     */
    fun execute(
        activity: Activity,
        handler: (Any) -> Unit
    ) {
        val deviceStatus = DeviceStatusChecker(activity)
        handler(
            FIASettings(
                withNetworkPermission = deviceStatus.isMobileDataConnected(),
                withMiscallPermission = deviceStatus.hasRequiredPermissions(),
                withWhatsappPermission = deviceStatus.isWhatsappInstalled(),
            )
        )
    }

    fun handler(
        activity: Activity,
        phone: String,
        function: String,
        additionalInfo: Map<String, String>,
        merchantKey: String,
        merchantAppId: String,
        deviceSettings: Any?,
        uploadLogFn: (String, Exception, String, String) -> Unit,
        callback: (OtpPromise) -> Unit
    ) {
        // A verification error ends the flow with an error promise; otherwise the OTP is requested
        // with no gateway number.
        keypazVerifier.verifyPhoneInApp(
            activity = activity,
            phone = phone,
        ) { activityId, blocked, e ->
            return@verifyPhoneInApp if (e != null) {
                callback(OtpPromise(e))
            } else {
                requestOtp(
                    activity, phone, activityId, blocked,
                    params(deviceSettings as FIASettings, activityId, phone, function, additionalInfo, null),
                    callback
                )
            }
        }
    }

    fun checkGateway(
        activity: Activity,
        phone: String,
        function: String,
        additionalInfo: Map<String, String>,
        merchantKey: String,
        merchantAppId: String,
        deviceSettings: Any?,
        uploadLogFn: (String, Exception, String, String) -> Unit,
        callback: (OtpGatewayPromise) -> Unit
    ) {
        keypazVerifier.verifyPhoneInApp(activity, phone) { activityId, blocked, e ->
            if (e != null) return@verifyPhoneInApp callback(OtpGatewayPromise(e))
            api.checkGateway(
                phone, params(deviceSettings as FIASettings, activityId, phone, function, additionalInfo, null)
            ) { response, f ->
                if (f != null) return@checkGateway callback(OtpGatewayPromise(f))
                // With no error the response is treated as present. Gateway numbers and names are
                // copied into two parallel arrays, so index i in both describes the same gateway.
                val data = response!!.data
                callback(
                    OtpGatewayPromise(
                        activity, phone, activityId, blocked, data.transaction_id, data.authenticated,
                        data.gateways.map { it.number }.toIntArray(),
                        data.gateways.map { it.name }.toTypedArray()
                    )
                )
            }
        }
    }

    /**
     * Maps the device checks onto the request's permission flags. handler and checkGateway pass
     * null for gateway, while NativeOtpGatewayPromise passes the caller's chosen number.
     */
    internal fun params(
        settings: FIASettings,
        activityId: String,
        phone: String,
        function: String,
        additionalInfo: Map<String, String>,
        gateway: Int?
    ) = RequestOtpParams(
        activity_id = activityId,
        is_network_permision = settings.withNetworkPermission,
        is_misscall_permision = settings.withMiscallPermission,
        phone = phone,
        function = function,
        is_whatsapp_permision = settings.withWhatsappPermission,
        additional_info = additionalInfo,
        gateway = gateway,
    )

    /**
     * Sends the OTP request and hands back the promise of the server's answer, or of its error.
     */
    internal fun requestOtp(
        activity: Activity,
        phone: String,
        activityId: String,
        blocked: Boolean,
        params: RequestOtpParams,
        callback: (OtpPromise) -> Unit
    ) {
        // On success the promise carries the server's transaction id, auth type, digit count and
        // verification URLs, plus whether the missed-call permissions were granted when params was
        // built.
        api.requestOtp(phone, params) { result, f ->
            return@requestOtp if (f != null) {
                callback(OtpPromise(f))
            } else {
                callback(
                    OtpPromise(
                        context = activity,
                        phone = phone,
                        keypazId = activityId,
                        keypazIsBlocked = blocked,
                        trxId = result!!.data.transaction_id,
                        authenticationType = result.data.auth_type,
                        otpDigitCount = result.data.digit_count,
                        networkVerificationUrl = result.data.network_verification_url,
                        initiateUrl = result.data.initiate_url,
                        miscallListenerGranted = params.is_misscall_permision,
                    )
                )
            }
        }
    }
}
