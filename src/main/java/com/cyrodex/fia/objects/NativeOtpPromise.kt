package com.cyrodex.fia.objects

import android.app.Activity
import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.data_objects.ValidateMagicLinkParams
import com.cyrodex.fia.data_objects.ValidateOtpParams
import com.cyrodex.fia.exceptions.FIAException
import com.cyrodex.fia.externals.ServiceLocator
import com.cyrodex.fia.interfaces.PhoneVerificationService
import com.cyrodex.fia.utilities.NetworkRequester

/**
 * Validators for OTP, HE and Magic Link. Each one reports through only one of onFailed or
 * onValidated.
 */
internal object NativeOtpPromise {
    private val api: PhoneVerificationService = ServiceLocator.getVerificationService()

    /**
     * Debug builds print the failure before it is reported.
     */
    private fun report(
        onFailed: (FIAException) -> Unit,
        onValidated: () -> Unit
    ): (FIAException?) -> Unit = {
        if (it != null){
            if (FIAImpl.isDebug()){
                it.printStackTrace()
            }
            onFailed(it)
        }else{
            onValidated()
        }
    }

    fun validateOtp(
        activity: Activity,
        phone: String,
        otp: String,
        otpId: String,
        activityId: String,
        merchantKey: String,
        uploadLogFn: (String, Exception, String, String) -> Unit,
        onFailed: (FIAException) -> Unit,
        onValidated: () -> Unit
    ) {
        api.validateOtp(
            phone = phone,
            params = ValidateOtpParams(
                otp_id = otpId,
                otp = otp,
                activity_id = activityId
            )
        ) { _, exception -> report(onFailed, onValidated)(exception) }
    }

    /**
     * networkVerificationUrl may be null; with no URL to check the phone counts as validated.
     */
    fun validateHE(
        activity: Activity,
        phone: String,
        networkVerificationUrl: String?,
        merchantKey: String,
        uploadLogFn: (String, Exception, String, String) -> Unit,
        onFailed: (FIAException) -> Unit,
        onValidated: () -> Unit
    ) {
        if (networkVerificationUrl == null || networkVerificationUrl.isBlank()) {
            onValidated()
            return
        }

        // Verified over the cellular network, where the operator sees the request; the process is
        // unbound before the result is reported. Devices that can't bind use the default network.
        NetworkRequester().requestAvailableNetwork(activity, { unbindProcess ->
            api.verifyNetworkAccess(phone, networkVerificationUrl) {
                unbindProcess()
                report(onFailed, onValidated)(it)
            }
        }) {
            api.verifyNetworkAccess(phone, networkVerificationUrl, report(onFailed, onValidated))
        }
    }

    fun validateMagicLink(
        activity: Activity,
        phone: String,
        merchantId: Int,
        otpId: String,
        activityId: String,
        token: String,
        merchantKey: String,
        uploadLogFn: (String, Exception, String, String) -> Unit,
        onFailed: (FIAException) -> Unit,
        onValidated: () -> Unit
    ) {
        api.validateMagicLink(
            phone = phone,
            params = ValidateMagicLinkParams(
                merchant_id = merchantId,
                otp_id = otpId,
                activity_id = activityId,
                token = token,
            ),
            callback = report(onFailed, onValidated)
        )
    }
}
