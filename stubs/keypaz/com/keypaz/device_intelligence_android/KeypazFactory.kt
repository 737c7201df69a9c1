// Stand-in for the Keypaz device-intelligence SDK (see README.md, "Stand-ins").
package com.keypaz.device_intelligence_android

import android.app.Activity
import android.content.Context
import com.keypaz.device_intelligence_android.interfaces.Keypaz

object KeypazFactory {
    private val instance = LocalKeypaz()

    fun getInstance(): Keypaz = instance

    internal class LocalKeypaz : Keypaz {
        var merchantKey: String? = null
            private set
        var merchantAppId: String? = null
            private set
        val additionalSettings = mutableListOf<String>()

        /**
         * The settings of the latest analysis, as the device-intelligence server would see them.
         */
        var lastAnalyzed: KeypazSettings? = null

        override fun initialize(context: Context, merchantKey: String, merchantAppId: String) {
            this.merchantKey = merchantKey
            this.merchantAppId = merchantAppId
        }

        override fun setAdditionalSettings(settings: String) {
            additionalSettings += settings
        }

        override fun setup(activity: Activity) = KeypazSettings(this)
    }
}
