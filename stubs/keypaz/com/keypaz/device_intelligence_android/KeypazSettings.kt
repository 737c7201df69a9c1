// Stand-in for the Keypaz device-intelligence SDK (see README.md, "Stand-ins").
package com.keypaz.device_intelligence_android

import com.keypaz.device_intelligence_android.objects.AnalyzeResult
import java.util.UUID

/**
 * The functions one analysis runs; each with* call returns the settings with that function on.
 */
class KeypazSettings internal constructor(private val keypaz: KeypazFactory.LocalKeypaz) {
    val functions = mutableSetOf<String>()
    var promoIds: List<String> = listOf()
        private set

    fun withAppTamperingFunction() = apply { functions += "app_tampering" }

    fun withSuspiciousAppFunction() = apply { functions += "suspicious_app" }

    fun withPromoAbuseFunction(promoIds: Array<String>) = apply {
        functions += "promo_abuse"
        this.promoIds = promoIds.toList()
    }

    /**
     * Each analysis gets a fresh activity id; before initialize it fails with
     * [UninitializedException].
     */
    fun analyze(callback: (AnalyzeResult) -> Unit) {
        if (keypaz.merchantKey == null) {
            return callback(AnalyzeResult(UninitializedException()))
        }
        keypaz.lastAnalyzed = this
        callback(AnalyzeResult(UUID.randomUUID().toString(), false))
    }
}
