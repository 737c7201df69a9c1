package com.cyrodex.fia.objects

import android.content.Context
import com.cyrodex.fia.ApiConfig
import com.cyrodex.fia.data_objects.ValidateMagicLinkParams
import com.cyrodex.fia.data_objects.ValidateOtpParams
import com.cyrodex.fia.exceptions.FIAException
import com.cyrodex.fia.exceptions.IllegalValidateException
import com.cyrodex.fia.exceptions.UnknownFIAException
import com.cyrodex.fia.externals.ServiceLocator
import com.cyrodex.fia.interfaces.PhoneVerificationService
import com.cyrodex.fia.interfaces.TokenFetcher

/**
 * This class is exposed to user for OTP service.
 *
 * @property [activityId] Activity id associated with current operation.
 * @property [isBlocked] Is current phone number blocked or not.
 * @property [transactionId] Transaction id associated with current operation.
 * @property [authType] Returns which OTP type is required by merchant's dashboard.
 *
 * [OtpAuthType.SMS] - User will receive an SMS OTP.
 * [OtpAuthType.Whatsapp] - User will receive a Whatsapp OTP.
 * [OtpAuthType.MagicLink] - Whatsapp user will receive a magic link ([launchWhatsappForMagicLink]).
 * [OtpAuthType.MagicOtp] - Whatsapp user will receive a magic OTP ([launchWhatsappForMagicOtp]).
 * [OtpAuthType.Voice] - User will receive a call and hear the OTP.
 * [OtpAuthType.HE] - User will not input OTP and pass HE Check ([PhoneVerificationService.verifyNetworkAccess]).
 * Unknown auth types also fall back to this one.
 * [OtpAuthType.Miscall] - OTP is read from an incoming call ([listenToMiscall]).
 *
 * @property [digitCount] Returns total digits of OTP if exists, 0 otherwise.
 */
class OtpPromise private constructor(
    private val context: Context?,
    private val phone: String,
    private val keypazId: String,
    private val keypazIsBlocked: Boolean,
    private val trxId: String,
    private val authenticationType: String,
    private val otpDigitCount: Int?,
    private val networkVerificationUrl: String?,
    private val initiateUrl: String?,
    private val err: FIAException?,
    miscallListenerGranted: Boolean,
) {
    internal constructor(
        context: Context,
        phone: String,
        keypazId: String,
        keypazIsBlocked: Boolean,
        trxId: String,
        authenticationType: String,
        otpDigitCount: Int?,
        networkVerificationUrl: String?,
        initiateUrl: String?,
        miscallListenerGranted: Boolean = false,
    ) : this(context, phone, keypazId, keypazIsBlocked, trxId, authenticationType, otpDigitCount,
        networkVerificationUrl, initiateUrl, null, miscallListenerGranted)

    internal constructor(exception: FIAException)
            : this(null, "", "", false, "",
        "", null, null, null, exception, false)

    private val api: PhoneVerificationService = ServiceLocator.getVerificationService()
    private val miscallListener: TokenFetcher? = if (context != null &&
        miscallListenerGranted &&
        authType == OtpAuthType.Miscall)
        ServiceLocator.createSmsRetriever(context)
    else
        null

    val hasException: Boolean
        get() = err != null

    val exception: FIAException
        get() {
            return err ?: UnknownFIAException("No exception.")
        }

    val transactionId: String
        get() = trxId

    val activityId: String
        get() = keypazId

    val isBlocked: Boolean
        get() = keypazIsBlocked

    val authType: OtpAuthType
        get() {
            return when (authenticationType) {
                "OTP_SMS" -> OtpAuthType.SMS
                "OTP_VOICE" -> OtpAuthType.Voice
                "MAGIC_OTP" -> OtpAuthType.MagicOtp
                "NETWORK_VERIFICATION" -> OtpAuthType.HE
                "OTP_WHATSAPP" -> OtpAuthType.Whatsapp
                "AUTO_READ_OTP" -> OtpAuthType.Miscall
                "MAGIC_LINK" -> OtpAuthType.MagicLink
                else -> OtpAuthType.HE
            }
        }

    val digitCount: Int
        get() {
            return otpDigitCount ?: 0
        }

    /**
     * Function to validate OTP that user gave (only for Miscall, SMS, Whatsapp, Voice, and MagicOtp authType).
     * @param [otp] OTP token that user inputted.
     * @param [onFailed] Failure callback that accept [FIAException] for debug.
     * @param [onValidated] If OTP inputted by user is valid, you can validate your integration with
     * merchant's backend through this function.
     */
    fun validate(
        otp: String,
        onFailed: ((FIAException) -> Unit)? = null,
        onValidated: () -> Unit,
    ) {
        if (authType != OtpAuthType.Miscall &&
            authType != OtpAuthType.SMS &&
            authType != OtpAuthType.Whatsapp &&
            authType != OtpAuthType.Voice &&
            authType != OtpAuthType.MagicOtp
        ) {
            onFailed?.invoke(IllegalValidateException("Only available in Miscall, SMS, Whatsapp, Voice, or MagicOtp auth type!"))
            return
        }

        if (otp.length != digitCount) {
            onFailed?.invoke(IllegalValidateException("OTP length (${otp.length}) doesn't align with digit count ($digitCount)!"))
            return
        }

        api.requestOtpWithOptions(
            phone = phone,
            params = ValidateOtpParams(
                transactionId = trxId,
                otp = otp,
                activityId = keypazId
            )
        ) { _, exception ->
            if (exception != null){
                if (ApiConfig.globals.isDebugEnabled()){
                    exception.printStackTrace()
                }
                onFailed?.invoke(exception)
            }else{
                onValidated()
            }
        }
    }

    /**
     * Function to validate Network Verification.
     * @param [onFailed] Failure callback that accept [FIAException] for debug.
     * @param [onValidated] Called when the network verification passed, or when there is no
     * verification URL to check.
     */
    fun validateHE(
        onFailed: ((FIAException) -> Unit)? = null,
        onValidated: () -> Unit,
    ) {
        if (authType != OtpAuthType.HE) {
            onFailed?.invoke(IllegalValidateException("Only available in HE auth type!"))
            return
        }

        if (networkVerificationUrl == null || networkVerificationUrl.isBlank()) {
            onValidated()
            return
        }

        api.verifyNetworkAccess(phone, networkVerificationUrl){
            if (it != null){
                if (ApiConfig.globals.isDebugEnabled()){
                    it.printStackTrace()
                }
                onFailed?.invoke(it)
            }else{
                onValidated()
            }
        }
    }

    /**
     * Function to listen for miscall.
     * @param [onFailed] Failure callback that accept [FIAException] for debug.
     * @param [callback] Receives the last [digitCount] characters of the fetched token as OTP.
     */
    fun listenToMiscall(
        onFailed: ((FIAException) -> Unit)? = null,
        callback: (String) -> Unit
    ) {
        if (authType != OtpAuthType.Miscall) {
            onFailed?.invoke(IllegalValidateException("Only available in Miscall auth type!"))
        } else {
            miscallListener?.fetchToken{
                callback(it.substring(it.length - digitCount))
            }
        }
    }

    /**
     * This method is used only on MagicOtp type.
     *
     * This function will launch Whatsapp with the initiate URL, so the user can send the Magic OTP
     * to the requested phone number.
     * @param [onFailed] Failure callback that accept [FIAException] for debug.
     * @param [onSuccess] Called when Whatsapp was launched successfully.
     */
    fun launchWhatsappForMagicOtp(
        onFailed: ((FIAException) -> Unit)? = null,
        onSuccess: (() -> Unit)? = null
    ) {
        if (authType != OtpAuthType.MagicOtp) {
            onFailed?.invoke(IllegalValidateException("Only available in MagicOtp auth type!"))
        } else {
            api.initiateNetworkVerification(
                context!!,
                phone,
                initiateUrl!!
            ){
                if (it != null){
                    if (ApiConfig.globals.isDebugEnabled()){
                        it.printStackTrace()
                    }
                    onFailed?.invoke(it)
                }else{
                    onSuccess?.invoke()
                }
            }
        }
    }

    /**
     * This method is used only on MagicLink type.
     *
     * This function will launch Whatsapp with the initiate URL. If a merchant id comes back, the
     * returned token is validated before [onValidated] is called.
     * @param [onFailed] Failure callback that accept [FIAException] for debug.
     * @param [onValidated] If the result is valid, you can validate your integration with merchant's
     * backend through this function.
     */
    fun launchWhatsappForMagicLink(
        onFailed: ((FIAException) -> Unit)? = null,
        onValidated: () -> Unit,
    ) {
        if (authType != OtpAuthType.MagicLink) {
            onFailed?.invoke(IllegalValidateException("Only available in MagicLink auth type!"))
        } else {
            api.initiateNetworkVerificationWithResult(
                context!!,
                phone,
                initiateUrl!!
            ) { merchantId, token, e ->
                if (e != null) {
                    if (ApiConfig.globals.isDebugEnabled()){
                        e.printStackTrace()
                    }
                    onFailed?.invoke(e)
                } else {
                    if (merchantId.isEmpty()) {
                        onValidated()
                        return@initiateNetworkVerificationWithResult
                    }

                    api.verifyOtp(
                        phone = phone,
                        params = ValidateMagicLinkParams(
                            merchantId = merchantId.toInt(),
                            transactionId = trxId,
                            activityId = keypazId,
                            token = token,
                        )
                    ){
                        if (it != null){
                            if (ApiConfig.globals.isDebugEnabled()){
                                it.printStackTrace()
                            }
                            onFailed?.invoke(it)
                        }else{
                            onValidated()
                        }
                    }
                }
            }
        }
    }
}
