package com.cyrodex.fia

import android.content.Context

import com.keypaz.device_intelligence_android.KeypazSettings
import com.keypaz.device_intelligence_android.interfaces.Keypaz

internal object NativeFIA {

    init {
        // Runs once, the first time NativeFIA is touched; the external functions below fail to
        // link without the loaded library.
        System.loadLibrary("native-fia")
    }

    /**
     * The wrapper is applied to the default Keypaz settings; FIAImpl passes an identity function
     * so defaults are kept.
     */
    external fun initialize(context: Context, merchantKey: String, merchantAppId: String, defaultFeatureWrapper: (KeypazSettings) -> KeypazSettings)

    external fun setFeatures(block: (KeypazSettings) -> KeypazSettings)

    external fun getKeypaz(): Keypaz

    external fun setAdditionalSettings(settings: String)
}
