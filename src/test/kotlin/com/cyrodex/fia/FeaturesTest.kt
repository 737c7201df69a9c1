/*
 * Checks that setFeatures changes the functions and promo ids sent in the next login's analysis,
 * and that setAdditionalSettings reaches the Keypaz singleton.
 */
package com.cyrodex.fia

import com.cyrodex.fia.FiaTestSupport.activity
import com.cyrodex.fia.FiaTestSupport.result
import com.cyrodex.fia.objects.OtpPromise
import com.keypaz.device_intelligence_android.KeypazFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeaturesTest {
    @Test
    fun setFeaturesChangesTheSettingsOfTheNextVerification() {
        FiaTestSupport.initialize()
        val fia = FIAFactory.getInstance()
        val keypaz = fia.getKeypaz() as KeypazFactory.LocalKeypaz
        // The SDK's Keypaz is the factory singleton, so lastAnalyzed and additionalSettings are
        // read from the object the SDK uses.
        assertSame(KeypazFactory.getInstance(), keypaz)
        val login = { result<OtpPromise> { fia.otp(activity()).login("+628123456789", it) } }

        login()
        // With no features set, the analysis asks for no functions.
        assertTrue(keypaz.lastAnalyzed!!.functions.isEmpty())
        fia.setFeatures { withAppTamperingFunction().withPromoAbuseFunction(arrayOf("promo-1")) }
        login()
        assertEquals(setOf("app_tampering", "promo_abuse"), keypaz.lastAnalyzed!!.functions)
        assertEquals(listOf("promo-1"), keypaz.lastAnalyzed!!.promoIds)

        // A release build adds no settings strings of its own at initialize.
        assertTrue(keypaz.additionalSettings.isEmpty())
        fia.setAdditionalSettings("merchant-settings")
        assertEquals(listOf("merchant-settings"), keypaz.additionalSettings)
        // Cleared because the singleton outlives the test.
        keypaz.additionalSettings.clear()
    }
}
