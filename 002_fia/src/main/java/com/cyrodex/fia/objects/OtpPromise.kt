package com.cyrodex.fia.objects

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.exceptions.FIAException
import com.cyrodex.fia.exceptions.IllegalValidateException
import com.cyrodex.fia.exceptions.UnknownFIAException
import com.cyrodex.fia.externals.ExternalServices
import com.cyrodex.fia.interfaces.MagicLinkGateway
import com.cyrodex.fia.interfaces.TokenProvider
import com.cyrodex.fia.zerotap.WhatsappZeroTap
import com.cyrodex.fia.zerotap.ZeroTapOtpBus
import kotlinx.coroutines.runBlocking

/**
 * Result of one otp request: either the server's transaction data, or only the exception when the
 * request failed.
 */
class OtpPromise private constructor(
    private val context: Context?,
    private val phone: String,
    val activityId: String,
    val isBlocked: Boolean,
    val transactionId: String,
    private val authenticationType: String,
    private val otpDigitCount: Int?,
    private val networkVerificationUrl: String?,
    private val initiateUrl: String?,
    private val err: FIAException?,
    private val miscallListenerGranted: Boolean,
) {

    private val provider: MagicLinkGateway = ExternalServices.magicLinkGateway()
    /**
     * Miscall listening needs a context, the caller's permission flag and the Miscall auth type. A
     * failure building the provider yields null, which makes listenToMiscall report failure.
     */
    private val miscallListener: TokenProvider? = if (context == null || !miscallListenerGranted || authType != OtpAuthType.Miscall) null
        else runCatching { ExternalServices.tokenProvider(context) }.getOrNull()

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

        // The network call blocks its own thread, and both callbacks are posted to the main looper
        // so they always run on the main thread.
        runInBackground {
            try {
                provider.finalizeValidate(otp, transactionId)

                mainHandler.post(onValidated)
            } catch (e: Exception) {
                if (FIAImpl.api.isDebug()) e.printStackTrace()

                mainHandler.post { onFailed(e.fia()) }
            }
        }
    }

    fun validateHE(
        onFailed: (FIAException) -> Unit = {},
        onValidated: () -> Unit,
    ) {
        // HE finalizes without an otp, so the validation passes null.
        if (authType != OtpAuthType.HE) return onFailed(IllegalValidateException("Only available in HE auth type!"))

        val mainHandler = Handler(Looper.getMainLooper())

        runInBackground {
            try {
                provider.finalizeValidate(null, transactionId)

                mainHandler.post(onValidated)
            } catch (e: Exception) {
                if (FIAImpl.api.isDebug()) e.printStackTrace()

                mainHandler.post { onFailed(e.fia()) }
            }
        }
    }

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
                if (FIAImpl.api.isDebug()) err.printStackTrace()
                return@initiateMagicLink onFailed(err)
            }
            onSuccess()
        }
    }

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
                    if (FIAImpl.api.isDebug()) err.printStackTrace()
                    onFailed(err)
                }
                // An empty merchant id finishes the flow straight away, with no server validation.
                merchantId.isEmpty() -> onValidated()
                else -> {
                    val mainHandler = Handler(Looper.getMainLooper())
                    runInBackground {
                        try {
                            provider.validateMagicLink(merchantId, token, transactionId)
                            mainHandler.post(onValidated)
                        } catch (e: Exception) {
                            if (FIAImpl.api.isDebug()) e.printStackTrace()
                            mainHandler.post { onFailed(e.fia()) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call starts a new thread, and runBlocking keeps that thread alive until the suspend
     * block ends.
     */
    private fun runInBackground(block: suspend () -> Unit) {
        Thread { runBlockingTask(block) }.start()
    }

    private fun runBlockingTask(block: suspend () -> Unit) {
        runBlocking {
            block()
        }
    }
}
