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
     * Reports the activity id and the blocked flag; the exception is null when no error occurred.
     */
    fun verifyPhoneInApp(
        activity: Activity,
        phone: String,
        callback: (activityId: String, blocked: Boolean, FIAException?) -> Unit
    )
}
