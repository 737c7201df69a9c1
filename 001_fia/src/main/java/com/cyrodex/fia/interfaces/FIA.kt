package com.cyrodex.fia.interfaces

import android.app.Activity
import android.content.Context
import com.cyrodex.fia.objects.OtpActivitySettings
import com.cyrodex.fia.objects.OtpSettings
import com.keypaz.device_intelligence_android.KeypazSettings
import com.keypaz.device_intelligence_android.interfaces.Keypaz

interface FIA {
    fun initialize(context: Context, merchantKey: String, merchantAppId: String)
    fun otp(activity: Activity): OtpSettings
    fun otpActivity(activity: Activity): OtpActivitySettings
    /**
     * The block receives the current settings and returns the ones to use, so calls can be chained
     * onto the given value.
     */
    fun setFeatures(block: (KeypazSettings) -> KeypazSettings)
    fun getKeypaz(): Keypaz

    /**
     * Private interface methods are only callable from this interface's own default members; it
     * enables tampering, suspicious-app and promo-abuse checks.
     */
    private fun applyFeatures() {
        setFeatures {
            it.withAppTamperingFunction()
                .withSuspiciousAppFunction()
                .withPromoAbuseFunction(arrayOf("promo-id"))
        }
    }
}
