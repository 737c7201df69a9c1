/*
 * Covers the WhatsApp paths of an OtpPromise. Magic OTP launches WhatsApp (normal, business, or a
 * chooser between them) with a wa.me URL that carries the transaction id. Magic link launches
 * WhatsApp and completes when MagicLinkActivity receives the server's link. Zero tap sends a
 * handshake broadcast to a WhatsApp that supports it and delivers the code through
 * WhatsappOtpAutofillActivity or a broadcast. The tests read outcome as null on success and as the
 * reported exception on failure.
 */
package com.cyrodex.fia

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import com.cyrodex.fia.FiaTestSupport.activity
import com.cyrodex.fia.FiaTestSupport.await
import com.cyrodex.fia.FiaTestSupport.installWhatsapp
import com.cyrodex.fia.FiaTestSupport.otpRetrieved
import com.cyrodex.fia.FiaTestSupport.outcome
import com.cyrodex.fia.FiaTestSupport.result
import com.cyrodex.fia.FiaTestSupport.server
import com.cyrodex.fia.activities.magiclink.MagicLinkActivity
import com.cyrodex.fia.exceptions.IllegalValidateException
import com.cyrodex.fia.exceptions.VerificationFailedException
import com.cyrodex.fia.externals.ServiceLocator
import com.cyrodex.fia.objects.OtpMagicRedirect
import com.cyrodex.fia.objects.OtpPromise
import com.cyrodex.fia.zerotap.WhatsappOtpAutofillActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** WhatsApp is the host's part: Robolectric's package manager installs it with what it exposes. */
@RunWith(RobolectricTestRunner::class)
class WhatsappOtpTest {
    private val app = RuntimeEnvironment.getApplication()
    private val fia = FIAFactory.getInstance()

    @Before
    fun setUp() {
        FiaTestSupport.initialize()
    }

    private fun login(authType: String): OtpPromise {
        server.authType = authType
        return result { fia.otp(activity()).login("+628123456789", it) }
    }

    private fun openMagicLink(link: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // Resolving first proves that the manifest routes this VIEW intent to MagicLinkActivity,
        // the way an opened link would be routed.
        assertEquals(MagicLinkActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        Robolectric.buildActivity(MagicLinkActivity::class.java, intent).create()
    }

    @Test
    fun magicOtpOpensWhatsappWithTheInitiateUrl() {
        installWhatsapp("com.whatsapp")
        installWhatsapp("com.whatsapp.w4b")
        val promise = login("MAGIC_OTP")
        // The transaction id is sent as the message text to a fixed number.
        val url = "https://wa.me/6281100001001?text=${promise.transactionId}"
        val redirects = mapOf(
            OtpMagicRedirect.AUTO to "com.whatsapp",
            OtpMagicRedirect.WHATSAPP_NORMAL to "com.whatsapp",
            OtpMagicRedirect.WHATSAPP_BUSINESS to "com.whatsapp.w4b",
        )
        // AUTO and WHATSAPP_NORMAL both open normal WhatsApp even though the business app is
        // installed too.
        redirects.forEach { (redirect, pkg) ->
            assertNull(outcome { f, s -> promise.launchWhatsappForMagicOtp(redirect, f, s) })
            val started = shadowOf(app).nextStartedActivity
            assertEquals(pkg, started.`package`)
            assertEquals(url, started.dataString)
        }
        // MANUAL opens a chooser. Its main intent targets normal WhatsApp, and its single extra
        // initial intent targets business WhatsApp with the same URL.
        assertNull(outcome { f, s -> promise.launchWhatsappForMagicOtp(OtpMagicRedirect.MANUAL, f, s) })
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("com.whatsapp", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.`package`)
        val business = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals("com.whatsapp.w4b", business.`package`)
        assertEquals(url, business.dataString)
    }

    @Test
    fun magicOtpNeedsWhatsappAndItsAuthType() {
        val promise = login("MAGIC_OTP")
        // Without WhatsApp installed, the launch fails with VerificationFailedException. With it
        // installed, a MAGIC_LINK promise still refuses the magic OTP launch.
        assertTrue(outcome { f, s -> promise.launchWhatsappForMagicOtp(OtpMagicRedirect.AUTO, f, s) } is VerificationFailedException)
        installWhatsapp("com.whatsapp")
        assertTrue(outcome { f, s -> login("MAGIC_LINK").launchWhatsappForMagicOtp(OtpMagicRedirect.AUTO, f, s) } is IllegalValidateException)
    }

    @Test
    fun theMagicLinkComingBackIsValidated() {
        installWhatsapp("com.whatsapp")
        val promise = login("MAGIC_LINK")
        val trx = server.transactions.getValue(promise.transactionId)
        assertNull(outcome { f, v ->
            promise.launchWhatsappForMagicLink(OtpMagicRedirect.AUTO, f, v)
            assertEquals("com.whatsapp", shadowOf(app).nextStartedActivity.`package`)
            // The link is opened inside the outcome block, after the launch, so the pending
            // callbacks receive its result.
            openMagicLink(server.magicLink(trx))
        })
        assertTrue(trx.validated)
    }

    @Test
    fun aMagicLinkReachesOnlyTheVerifiersNewestStart() {
        installWhatsapp("com.whatsapp")
        val verifier = ServiceLocator.getVerificationService()
        val tokens = mutableListOf<String>()
        // Starts verification twice on the same verifier; only the newest start, number 1, may get
        // the token.
        repeat(2) { start ->
            verifier.initiateNetworkVerificationWithResult(activity(), "+628123456789", "https://wa.me/6281100001001") { _, token, _ ->
                tokens += "$start:$token"
            }
        }
        // Carries merchant_id and token as query parameters; the callback is expected to see token
        // "t".
        openMagicLink("fia://magic-link?merchant_id=1001&token=t")
        await { tokens.isNotEmpty() }
        assertEquals(listOf("1:t"), tokens)
    }

    @Test
    fun aWrongMagicLinkFailsAndOneWithoutMerchantIsTakenAsValidated() {
        installWhatsapp("com.whatsapp")
        val promise = login("MAGIC_LINK")
        val link = server.magicLink(server.transactions.getValue(promise.transactionId))
        assertTrue(outcome { f, v ->
            promise.launchWhatsappForMagicLink(OtpMagicRedirect.AUTO, f, v)
            // Keeps everything before "token=" and swaps in a wrong token, so the failure callback
            // is reached.
            openMagicLink(link.substringBefore("token=") + "token=wrong")
        } != null)
        assertNull(outcome { f, v ->
            promise.launchWhatsappForMagicLink(OtpMagicRedirect.AUTO, f, v)
            // Without merchant_id the link is still reported through the success callback, yet the
            // server transaction stays unvalidated, as checked below.
            openMagicLink("fia://magic-link?token=" + link.substringAfter("token="))
        })
        assertFalse(server.transactions.getValue(promise.transactionId).validated)
        // A MAGIC_OTP promise refuses the magic link launch.
        assertTrue(outcome { f, v -> login("MAGIC_OTP").launchWhatsappForMagicLink(OtpMagicRedirect.AUTO, f, v) } is IllegalValidateException)
    }

    @Test
    fun anOtpRequestSendsTheHandshakeWhenWhatsappTakesIt() {
        // Handshakes are broadcasts with the OTP_REQUESTED action; the check below picks the one
        // addressed to the WhatsApp package.
        fun handshakes() = shadowOf(app).broadcastIntents.filter { it.action == "com.whatsapp.otp.OTP_REQUESTED" }
        assertFalse(fia.isWhatsappZeroTapSupported(app))
        installWhatsapp("com.whatsapp")
        // Installed without zero tap, WhatsApp is not counted as supported and gets no handshake
        // on login.
        assertFalse(fia.isWhatsappZeroTapSupported(app))
        login("OTP_WHATSAPP")
        assertTrue(handshakes().isEmpty())

        installWhatsapp("com.whatsapp", zeroTap = true)
        assertTrue(fia.isWhatsappZeroTapSupported(app))
        login("OTP_WHATSAPP")
        val handshake = handshakes().single { it.`package` == "com.whatsapp" }
        // The handshake carries, under "_ci_", a PendingIntent created by this app, plus a
        // non-empty request id.
        assertEquals(app.packageName, handshake.getParcelableExtra("_ci_", PendingIntent::class.java)!!.creatorPackage)
        assertTrue(handshake.getStringExtra("request_id")!!.isNotEmpty())
    }

    @Test
    fun aWhatsappOtpReachesTheListener() {
        installWhatsapp("com.whatsapp", zeroTap = true)
        val promise = login("OTP_WHATSAPP")
        val otp = server.transactions.getValue(promise.transactionId).otp
        // It arrives through the activity before anybody listens, then through the receiver.
        Robolectric.buildActivity(WhatsappOtpAutofillActivity::class.java, otpRetrieved(otp, "com.whatsapp.w4b")).create()
        assertEquals(otp, result { promise.listenToWhatsappZeroTap(callback = it) })
        assertEquals(otp, result {
            promise.listenToWhatsappZeroTap(callback = it)
            // The broadcast is sent after listening starts, so this time the code comes through
            // the receiver.
            app.sendBroadcast(otpRetrieved(otp, "com.whatsapp"))
        })
        assertNull(outcome { f, v -> promise.validate(otp, f, v) })
    }

    @Test
    fun zeroTapDropsForeignIntentsAndFailsWithoutWhatsappOrWithTheWrongCode() {
        // Listening fails first with no supporting WhatsApp installed, then for an OTP_SMS
        // transaction.
        assertTrue(outcome { f, _ -> login("OTP_WHATSAPP").listenToWhatsappZeroTap(f) {} } is IllegalValidateException)
        installWhatsapp("com.whatsapp", zeroTap = true)
        assertTrue(outcome { f, _ -> login("OTP_SMS").listenToWhatsappZeroTap(f) {} } is IllegalValidateException)
        val promise = login("OTP_WHATSAPP")
        var delivered: String? = null
        assertTrue(outcome { f, _ ->
            promise.listenToWhatsappZeroTap(f) { delivered = it }
            // The first intent comes from this app's own package and is dropped. The second comes
            // from WhatsApp but carries a code that fails, so the outcome is an
            // IllegalValidateException and the listener never gets a code.
            app.sendBroadcast(otpRetrieved("123456", app.packageName))
            app.sendBroadcast(otpRetrieved("1234", "com.whatsapp"))
        } is IllegalValidateException)
        assertNull(delivered)
    }

    @Test
    fun appHashesComeFromTheSigningCertificates() {
        val signers = arrayOf(Signature("a1b2c3d4"), Signature("0102030405"))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(signers) }
        // One hash per signing certificate, in the signers' order.
        assertEquals(listOf("ZFnzxjHeZrk", "a7ZQzYa9UIt"), fia.getWhatsappZeroTapAppHashes(app))
    }
}
