/*
 * Checks that the guarded entry points (otp, otpActivity, otpManual, otpActivityManual,
 * setFeatures and getKeypaz) throw UninitializedException until initialize runs. It then checks
 * that a second initialize call keeps the first merchant key and app id, both in Keypaz and in
 * FIAImpl. Finally, once initialized, FIAImpl.errorHandler passes errors to the bound logging
 * service, which saves them in shared preferences.
 */
package com.cyrodex.fia

import com.cyrodex.fia.FiaTestSupport.activity
import com.cyrodex.fia.exceptions.UninitializedException
import com.keypaz.device_intelligence_android.KeypazFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    @Test
    fun initializeStartsKeypazAndLoggingOnceAndGuardsTheEntryPoints() {
        val fia = FIAFactory.getInstance()
        val activity = activity()
        // Clears the flag so the guards below see an uninitialized SDK, whatever ran earlier in
        // this JVM.
        FIAImpl.isInitialized = false
        listOf<() -> Any>(
            { fia.otp(activity) }, { fia.otpActivity(activity) }, { fia.otpManual(activity) },
            { fia.otpActivityManual(activity) }, { fia.setFeatures { this } }, { fia.getKeypaz() },
        ).forEach { assertThrows(UninitializedException::class.java) { it() } }

        FiaTestSupport.initialize()
        // This second call, with other credentials, must change nothing: the asserts below still
        // expect FiaTestSupport's key and app id.
        fia.initialize(RuntimeEnvironment.getApplication(), "second-key", "second-app")

        val keypaz = KeypazFactory.getInstance() as KeypazFactory.LocalKeypaz
        assertEquals(FiaTestSupport.MERCHANT_KEY, keypaz.merchantKey)
        assertEquals(FiaTestSupport.MERCHANT_APP_ID, keypaz.merchantAppId)
        assertEquals(FiaTestSupport.MERCHANT_KEY, FIAImpl.merchantKey)
        assertEquals(keypaz, fia.getKeypaz())
        // The bound LoggingService now takes the errors: the entry is saved (the log API refuses
        // its upload here, which leaves it in place).
        val refused = FiaTestSupport.server.refusedLogs
        // With uploads refused, the saved entry is not removed, so it can still be read once the
        // refusal counter has moved by one.
        FiaTestSupport.server.acceptLogs = false
        FIAImpl.errorHandler("+628123", IllegalStateException("boom"), null, null)
        // The upload runs off the test thread, so this waits on the counter instead of reading at
        // once.
        FiaTestSupport.await { FiaTestSupport.server.refusedLogs == refused + 1 }
        FiaTestSupport.server.acceptLogs = true
        val logs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com-cyrodex-fia", 0).getStringSet("logs", setOf())!!
        assertTrue(logs.single().contains("boom"))
    }
}
