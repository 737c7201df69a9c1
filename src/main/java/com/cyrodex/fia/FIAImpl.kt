/*
 * Implements FIA as a thin guard over NativeFIA, keyed on process-wide state kept in the companion
 * object. initialize runs once, hands the merchant credentials and an identity feature wrapper to
 * NativeFIA, copies the credentials and sets isInitialized. Until that happens, the OTP builders,
 * setFeatures and getKeypaz throw UninitializedException. The WhatsApp zero-tap checks need no
 * initialization. errorHandler is shared with NativeFIA.LoggingConnection, which swaps it while
 * the logging service is bound.
 */
package com.cyrodex.fia

import android.app.Activity
import android.content.Context

import com.cyrodex.fia.exceptions.UninitializedException
import com.cyrodex.fia.interfaces.FIA
import com.cyrodex.fia.objects.OtpActivitySettings
import com.cyrodex.fia.objects.OtpActivityUserSettings
import com.cyrodex.fia.objects.OtpSettings
import com.cyrodex.fia.objects.OtpUserSettings
import com.cyrodex.fia.zerotap.WhatsappZeroTap
import com.cyrodex.fia.zerotap.WhatsappZeroTapSignature
import com.keypaz.device_intelligence_android.KeypazSettings
import com.keypaz.device_intelligence_android.interfaces.Keypaz

internal class FIAImpl : FIA {

    companion object {

        /**
         * Lives in the companion, so every FIAImpl instance shares one flag; it only turns true at
         * the end of initialize.
         */
        var isInitialized = false
        /**
         * Both keep their initial values until initialize copies in the ones it was given.
         */
        var merchantKey = ""
        var merchantAppId = ""

        /**
         * Defaults to a no-op, so errors are dropped unless a handler is assigned.
         */
        // Logs are discarded while no logging service is bound
        var errorHandler: (String, Exception, String?, String?) -> Unit = Companion::ignoreError

        /**
         * Both flags come from BuildConfig, so they are fixed when the library is built.
         */
        fun isDebug(): Boolean = BuildConfig.IS_DEBUG
        fun isStaging(): Boolean = BuildConfig.IS_STAGING

        /**
         * The API host; the fia.base_url system property, when set, replaces it.
         */
        val BASE_URL: String
            get() = System.getProperty("fia.base_url")
                ?: if (isStaging()) "https://apiv2.example" else "https://api.example"

        fun getVersion(): String = BuildConfig.VERSION_NAME

        /**
         * Returns its argument unchanged, so the initial feature configuration leaves the settings
         * exactly as received.
         */
        private fun identitySettings(it: KeypazSettings) = it

        private fun ignoreError(message: String, error: Exception, method: String?, func: String?) {}
    }

    override fun initialize(context: Context, merchantKey: String, merchantAppId: String) {
        // A second call returns here even with different credentials, so the values from the first
        // call stay in effect.
        if (isInitialized) {
            return
        }
        // The flag is set only after this returns; if native setup throws, isInitialized stays
        // false and a later call runs the whole setup again.
        NativeFIA.initialize(context, merchantKey, merchantAppId, Companion::identitySettings)
        Companion.merchantKey = merchantKey
        Companion.merchantAppId = merchantAppId
        isInitialized = true
    }

    /**
     * The flag is read on each call, so a builder requested before initialize throws rather than
     * returning settings.
     */
    override fun otp(activity: Activity) = when (isInitialized) {
        true -> OtpSettings(activity)
        false -> throw UninitializedException()
    }

    override fun otpActivity(activity: Activity) = when (isInitialized) {
        true -> OtpActivitySettings(activity)
        false -> throw UninitializedException()
    }

    override fun otpManual(activity: Activity) = when (isInitialized) {
        true -> OtpUserSettings(activity)
        false -> throw UninitializedException()
    }

    override fun otpActivityManual(activity: Activity) = when (isInitialized) {
        true -> OtpActivityUserSettings(activity)
        false -> throw UninitializedException()
    }

    override fun getWhatsappZeroTapAppHashes(context: Context) =
        WhatsappZeroTapSignature.appHashes(context)

    /**
     * Both checks must pass, and && skips the handshake check whenever WhatsApp is not installed.
     */
    override fun isWhatsappZeroTapSupported(context: Context) =
        WhatsappZeroTap.isWhatsappInstalled(context) && WhatsappZeroTap.isHandshakeSupported(context)

    override fun setFeatures(block: (KeypazSettings) -> KeypazSettings) = when (isInitialized) {
        true -> NativeFIA.setFeatures(block)
        false -> throw UninitializedException()
    }

    @Throws(UninitializedException::class)
    override fun getKeypaz(): Keypaz = when (isInitialized) {
        true -> NativeFIA.getKeypaz()
        false -> throw UninitializedException()
    }

    /**
     * Unlike the other members, this is not guarded by isInitialized and goes straight to
     * NativeFIA.
     */
    override fun setAdditionalSettings(settings: String) {
        NativeFIA.setAdditionalSettings(settings)
    }
}
