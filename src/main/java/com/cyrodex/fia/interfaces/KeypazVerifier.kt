package com.cyrodex.fia.interfaces

import android.app.Activity
import android.content.Context
import com.cyrodex.fia.exceptions.FIAException
import com.keypaz.device_intelligence_android.KeypazSettings
import com.keypaz.device_intelligence_android.interfaces.Keypaz

interface KeypazVerifier {
    fun initialize(context: Context, merchantKey: String, merchantAppId: String)
    val keypaz: Keypaz
    fun configureFeatures(wrapper: (KeypazSettings) -> KeypazSettings)
    /**
     * Reports a token and a device verified flag; the exception is null when no error occurred.
     */
    fun verifyPhoneInApp(
        activity: Activity,
        phone: String,
        callback: (token: String, deviceVerified: Boolean, FIAException?) -> Unit
    )
}
