package com.cyrodex.fia.objects

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.exceptions.FIAException
import com.cyrodex.fia.exceptions.IllegalValidateException
import com.cyrodex.fia.exceptions.UnknownFIAException
import com.cyrodex.fia.externals.ServiceFactory
import com.cyrodex.fia.interfaces.MagicLinkGateway
import com.cyrodex.fia.interfaces.TokenProvider
import com.cyrodex.fia.zerotap.WhatsappZeroTap
import com.cyrodex.fia.zerotap.ZeroTapOtpBus

/**
 * This class is exposed to user for OTP service.
 *
 * Result of one otp request: either the server's transaction data, or only the exception when the
 * request failed.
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
 * [OtpAuthType.HE] - User will not input OTP and pass HE Check ([validateHE]).
 * Unknown auth types also fall back to this one.
 * [OtpAuthType.Miscall] - OTP is read from an incoming call ([listenToMiscall]).
 *
 * @property [digitCount] Returns total digits of OTP if exists, 0 otherwise.
 */
class OtpPromise private constructor(
    internal val context: Context?,
    internal val phone: String,
    val activityId: String,
    val isBlocked: Boolean,
    val transactionId: String,
    private val authenticationType: String,
    private val otpDigitCount: Int?,
    internal val networkVerificationUrl: String?,
    private val initiateUrl: String?,
    private val err: FIAException?,
    private val miscallListenerGranted: Boolean,
) {

    private val provider: MagicLinkGateway = ServiceFactory.getMagicLinkLauncher()
    /**
     * Miscall listening needs a context, the caller's permission flag and the Miscall auth type. A
     * failure building the provider yields null, which makes listenToMiscall report failure.
     */
    private val miscallListener: TokenProvider? = if (context == null || !miscallListenerGranted || authType != OtpAuthType.Miscall) null
        else runCatching { ServiceFactory.createMissedCallListener(context!!) }.getOrNull()

    constructor(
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
    ) : this(context, phone, keypazId, keypazIsBlocked, trxId, authenticationType, otpDigitCount, networkVerificationUrl, initiateUrl, null, miscallListenerGranted)

    // A promise carrying only the reason the otp request failed
    constructor(exception: FIAException) : this(null, "", "", false, "", "", null, null, null, exception, false)

    val hasException: Boolean get() = err != null
    /**
     * Reading this without first checking hasException yields a placeholder exception instead of
     * throwing.
     */
    val exception: FIAException get() = err ?: UnknownFIAException("No exception.")

    // Unrecognised auth types fall back to HE
    val authType: OtpAuthType get() = when (authenticationType) {
        "OTP_SMS" -> OtpAuthType.SMS
        "OTP_VOICE" -> OtpAuthType.Voice
        "MAGIC_OTP" -> OtpAuthType.MagicOtp
        "NETWORK_VERIFICATION" -> OtpAuthType.HE
        "OTP_WHATSAPP" -> OtpAuthType.Whatsapp
        "AUTO_READ_OTP" -> OtpAuthType.Miscall
        "MAGIC_LINK" -> OtpAuthType.MagicLink
        else -> OtpAuthType.HE
    }

    /**
     * A missing digit count becomes 0, so validate then accepts only an empty otp.
     */
    val digitCount: Int get() = otpDigitCount ?: 0

    /**
     * Function to validate OTP that user gave (only for Miscall, SMS, Whatsapp, Voice, and MagicOtp authType).
     * @param [otp] OTP token that user inputted.
     * @param [onFailed] Failure callback that accept [FIAException] for debug.
     * @param [onValidated] If OTP inputted by user is valid, you can validate your integration with
     * merchant's backend through this function.
     */
    fun validate(
        otp: String,
        onFailed: (FIAException) -> Unit = {},
        onValidated: () -> Unit,
    ) {
        // The auth type check runs before the length check, so a wrong auth type is reported even
        // when the length also mismatches.
        if (authType !in setOf(OtpAuthType.Miscall, OtpAuthType.SMS, OtpAuthType.Whatsapp, OtpAuthType.Voice, OtpAuthType.MagicOtp))
            return onFailed(IllegalValidateException("Only available in Miscall, SMS, Whatsapp, Voice, or MagicOtp auth type!"))
        // Checked before any network call, e.g. a 4 digit otp against a digit count of 6 fails
        // here.
        if (otp.length != digitCount)
            return onFailed(IllegalValidateException("OTP length (${otp.length}) doesn't align with digit count ($digitCount)!"))

        val mainHandler = Handler(Looper.getMainLooper())

        // Both callbacks are posted to the main looper so they always run on the main thread.
        OtpValidateLambda(this, otp, mainHandler, onFailed, onValidated).execute()
    }

    /**
     * Function to validate Network Verification.
     * @param [onFailed] Failure callback that accept [FIAException] for debug.
     * @param [onValidated] Called when the network verification passed, or when there is no
     * verification URL to check.
     */
    fun validateHE(
        onFailed: (FIAException) -> Unit = {},
        onValidated: () -> Unit,
    ) {
        // HE validates without an otp, through the network verification URL.
        if (authType != OtpAuthType.HE) return onFailed(IllegalValidateException("Only available in HE auth type!"))

        val mainHandler = Handler(Looper.getMainLooper())

        HeValidateLambda(this, mainHandler, onFailed, onValidated).execute()
    }

    /**
     * Function to listen for miscall.
     * @param [onFailed] Failure callback that accept [FIAException] for debug.
     * @param [callback] Receives the last [digitCount] characters of the fetched token as OTP.
     */
    fun listenToMiscall(onFailed: (FIAException) -> Unit = {}, callback: (String) -> Unit) {
        if (authType != OtpAuthType.Miscall) return onFailed(IllegalValidateException("Only available in Miscall auth type!"))
        val listener = miscallListener ?: return onFailed(IllegalValidateException("Miscall can't be listened to. Make sure the READ_PHONE_STATE and READ_CALL_LOG permissions are granted before requesting an otp!"))

        // The otp is the trailing digits of the incoming number
        listener.requestToken { otp ->
            if (otp.length >= digitCount) callback(otp.substring(otp.length - digitCount))
        }
    }

    fun listenToWhatsappZeroTap(onFailed: (FIAException) -> Unit = {}, callback: (String) -> Unit) {
        if (authType != OtpAuthType.Whatsapp) return onFailed(IllegalValidateException("Only available in Whatsapp auth type!"))
        // Only the failure-only promise has no context, so a null context means the request itself
        // failed.
        if (context == null) return onFailed(IllegalValidateException("Otp request has failed. Check hasException before listening!"))
        if (!WhatsappZeroTap.isWhatsappInstalled(context)) return onFailed(IllegalValidateException("Whatsapp is not installed, so it can't deliver an otp!"))

        // A delivered otp whose length doesn't match digitCount goes to onFailed instead of the
        // callback.
        ZeroTapOtpBus.listen { otp ->
            if (otp.length != digitCount)
                onFailed(IllegalValidateException("Whatsapp delivered a ${otp.length} digit otp, but this transaction expects $digitCount"))
            else callback(otp)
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
        magicRedirect: OtpMagicRedirect = OtpMagicRedirect.AUTO,
        onFailed: (FIAException) -> Unit = {},
        onSuccess: () -> Unit = {},
    ) {
        if (authType != OtpAuthType.MagicOtp) {
            return onFailed(IllegalValidateException("Only available in MagicOtp auth type!"))
        }

        provider.initiateMagicLink(
            context!!,
            phone,
            initiateUrl!!,
            magicRedirect
        ) { err ->
            if (err != null) {
                if (FIAImpl.isDebug()) err.printStackTrace()
                return@initiateMagicLink onFailed(err)
            }
            onSuccess()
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
        magicRedirect: OtpMagicRedirect = OtpMagicRedirect.AUTO,
        onFailed: (FIAException) -> Unit = {},
        onValidated: () -> Unit,
    ) {
        if (authType != OtpAuthType.MagicLink) {
            return onFailed(IllegalValidateException("Only available in MagicLink auth type!"))
        }

        provider.initiateMagicLinkWithResult(
            context!!,
            phone,
            initiateUrl!!,
            magicRedirect
        ) { merchantId, token, err ->
            when {
                err != null -> {
                    if (FIAImpl.isDebug()) err.printStackTrace()
                    onFailed(err)
                }
                // An empty merchant id finishes the flow straight away, with no server validation.
                merchantId.isEmpty() -> onValidated()
                else -> {
                    val mainHandler = Handler(Looper.getMainLooper())
                    MagicLinkLambda(this, merchantId, token, mainHandler, onFailed, onValidated).execute()
                }
            }
        }
    }}
