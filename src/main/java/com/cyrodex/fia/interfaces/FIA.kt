package com.cyrodex.fia.interfaces

import android.app.Activity
import android.content.Context
import com.cyrodex.fia.exceptions.UninitializedException
import com.cyrodex.fia.objects.OtpActivitySettings
import com.cyrodex.fia.objects.OtpActivityUserSettings
import com.cyrodex.fia.objects.OtpSettings
import com.cyrodex.fia.objects.OtpUserSettings
import com.keypaz.device_intelligence_android.KeypazSettings
import com.keypaz.device_intelligence_android.interfaces.Keypaz

/**
 * Entry point of the SDK, started with the merchant key and app id through initialize.
 */
interface FIA {

    fun initialize(
        context: Context, merchantKey: String,
        merchantAppId: String
    )

    /**
     * Each OTP accessor binds its settings to the given activity.
     */
    fun otp(activity: Activity): OtpSettings

    fun otpActivity(activity: Activity): OtpActivitySettings

    fun otpManual(activity: Activity): OtpUserSettings

    /**
     * Returns settings that launch the OTP activity with the user-preferred flag set.
     */
    fun otpActivityManual(activity: Activity): OtpActivityUserSettings

    /**
     * Returns the app-signature hashes used for WhatsApp zero-tap.
     */
    fun getWhatsappZeroTapAppHashes(context: Context): List<String>

    /**
     * Tells whether WhatsApp zero-tap can be used for the given context.
     */
    fun isWhatsappZeroTapSupported(context: Context): Boolean

    /**
     * Provides additional settings.
     */
    fun setAdditionalSettings(settings: String)

    /**
     * Enables device intelligence features by configuring [KeypazSettings].
     *
     * @param block Lambda with the [KeypazSettings] receiver to configure the features.
     */
    fun setFeatures(block: KeypazSettings.() -> KeypazSettings)

    /**
     * Default device intelligence features: app tampering, suspicious app and promo abuse detection.
     */
    object FeatureDefaults {
        // Applies the default feature set below through setFeatures, so anything configured
        // earlier by that call is replaced by the value the block returns.
        private fun FIA.applyFeatures() {
            setFeatures { withDefaultFeatures(this) }
        }

        // Chains the three defaults onto the given settings, and the promo abuse check gets a
        // single id.
        private fun withDefaultFeatures(it: KeypazSettings): KeypazSettings {
            return it
                .withAppTamperingFunction()
                .withSuspiciousAppFunction()
                .withPromoAbuseFunction(
                    arrayOf(
                        "promo-id"
                    )
                )
        }
    }

    /**
     * Provides the underlying instance of [Keypaz] used for Device Intelligence operations.
     *
     * @throws UninitializedException If the [Keypaz] instance has not been initialized.
     */
    @Throws(UninitializedException::class)
    fun getKeypaz(): Keypaz
}
