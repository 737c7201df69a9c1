// Stand-in for the Keypaz device-intelligence SDK, which cannot be had here: only the members
// that FIA calls, doing the local part of the work (see README.md, "Stand-ins").
package com.keypaz.device_intelligence_android.interfaces

import android.app.Activity
import android.content.Context
import com.keypaz.device_intelligence_android.KeypazSettings

interface Keypaz {
    fun initialize(context: Context, merchantKey: String, merchantAppId: String)

    fun setAdditionalSettings(settings: String)

    /**
     * Fresh settings for one analysis of the given activity.
     */
    fun setup(activity: Activity): KeypazSettings
}
