/*
 * Drives the SDK's OTP screens the way a host app would. Host makes an otpActivity or
 * otpActivityManual gateway on a FragmentActivity and sends a request. It then builds OtpActivity
 * from the intent the host started for a result. Each test acts on that screen by typing into the
 * boxes, clicking gateway buttons, sending a broadcast, changing the call state or opening a magic
 * link. close() feeds the screen's result back to the host and returns the transaction id its
 * callback got, or null when the flow was left. Each auth type the server is set to leads the
 * screen down its own path.
 */
package com.cyrodex.fia

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.telephony.TelephonyManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.cyrodex.fia.FiaTestSupport.answerCellularRequest
import com.cyrodex.fia.FiaTestSupport.await
import com.cyrodex.fia.FiaTestSupport.installWhatsapp
import com.cyrodex.fia.FiaTestSupport.otpRetrieved
import com.cyrodex.fia.FiaTestSupport.server
import com.cyrodex.fia.activities.magiclink.MagicLinkActivity
import com.cyrodex.fia.activities.otp.OtpActivity
import com.cyrodex.fia.activities.otp.ui.OtpInputLayout
import com.cyrodex.fia.activities.otp.view_models.OtpViewModel
import com.cyrodex.fia.interfaces.OtpGateway
import com.cyrodex.fia.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork

/** Turns the main looper until [find] finds what the screen shows. */
private fun <T : Any> shown(find: () -> T?): T {
    // await turns the main looper until find gives a value. find is then called once more for that
    // value, so it must give the same answer twice.
    await { find() != null }
    return find()!!
}

@RunWith(RobolectricTestRunner::class)
class OtpActivityTest {
    private val phone = "+628123456789"
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        FiaTestSupport.initialize()
    }

    /** The host app: starts the SDK's screens for a result and hands that result back to its callback. */
    private class Host(manual: Boolean, request: OtpGateway<String?>.((String?) -> Unit) -> Unit) {
        /**
         * Only created here; start and resume come after the gateway is made.
         */
        private val host = Robolectric.buildActivity(FragmentActivity::class.java).create()
        private var transactionId: String? = null
        /**
         * The intent the host started. It is used both to build the screen and to route the
         * screen's result back to the host.
         */
        private val started: Intent
        val screen: OtpActivity

        init {
            // Made before the host starts, as it registers for the activity result.
            val settings: OtpGateway<String?> = FIAFactory.getInstance()
                .let { if (manual) it.otpActivityManual(host.get()) else it.otpActivity(host.get()) }
            host.start().resume()
            // The callback stores the transaction id, or null when the flow is left; close()
            // returns it.
            settings.request { transactionId = it }
            // The gateway starts OtpActivity for a result from the host, so the next intent
            // started for a result is the screen's.
            started = shadowOf(host.get()).nextStartedActivityForResult.intent
            screen = Robolectric.buildActivity(OtpActivity::class.java, started).setup().get()
        }

        /**
         * Keyed by the screen, so this returns the view model instance the screen itself uses.
         */
        val otpViewModel get() = ViewModelProvider(screen)[OtpViewModel::class.java]

        fun transaction(): StandInServer.Transaction {
            // The promise is set only once the request returns, so the server transaction can be
            // read only after this wait.
            await { otpViewModel.otpPromise.value != null }
            return server.transactions.getValue(otpViewModel.otpPromise.value!!.transactionId)
        }

        /** The OTP boxes, once the screen shows them. */
        fun boxes() = shown {
            // Gives null until at least one box exists, which keeps shown waiting.
            screen.findViewById<OtpInputLayout>(R.id.otp_input)?.children?.filterIsInstance<EditText>()?.toList()
                ?.takeIf { it.isNotEmpty() }
        }

        fun type(otp: String) {
            val boxes = boxes()
            // Digit i goes into box i, so the OTP must not be longer than the number of boxes.
            otp.forEachIndexed { i, digit -> boxes[i].setText(digit.toString()) }
        }

        /** The gateway picker's buttons, once the screen shows them. */
        fun gatewayButtons() = shown {
            screen.findViewById<LinearLayout>(R.id.gateway_container)?.children?.filterIsInstance<Button>()?.toList()
                ?.takeIf { it.isNotEmpty() }
        }

        /** The user presses back; gives what the host's callback got once the screens close. */
        fun back(): String? {
            // Goes through the dispatcher so that the screen's own back handling runs.
            screen.onBackPressedDispatcher.onBackPressed()
            return close()
        }

        /** Waits for the screens to close and gives what the host's callback got. */
        fun close(): String? {
            await { screen.isFinishing }
            // The screen's result is not delivered to the host automatically. Passing its code and
            // intent to the host, then idling the main looper, runs the host's callback before the
            // id is read.
            shadowOf(host.get()).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
            shadowOf(Looper.getMainLooper()).idle()
            return transactionId
        }
    }

    /** Opens the screens for a login whose OTP the server sends by [authType]. */
    private fun login(authType: String): Host {
        server.authType = authType
        // A non-manual gateway whose request is a login for the fixed phone.
        return Host(false) { login(phone, it) }
    }

    private fun awaitDialog(after: AlertDialog? = null) =
        shown { (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it !== after } }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun theSmsScreenReturnsTheTransactionIdOnceTheTypedOtpIsValidated() {
        // forgetPassword's function name and additional info must reach the server transaction.
        val host = Host(false) { forgetPassword(phone, mapOf("order" to "A-1"), it) }
        val trx = host.transaction()
        assertEquals("forget password", trx.function)
        assertEquals(mapOf("order" to "A-1"), trx.additionalInfo)
        host.type(trx.otp)
        assertEquals(trx.id, host.close())
        assertTrue(trx.validated)

        // Back on the code screen leaves the flow, and no second OTP is sent.
        val left = Host(false) { login(phone, it) }
        left.boxes()
        val requested = server.transactions.size
        // Leaving gives null to the callback. The transaction count is unchanged, so going back
        // sent no second OTP.
        assertEquals(null, left.back())
        assertEquals(requested, server.transactions.size)
    }

    @Test
    fun aFailedRequestOrAWrongOtpShowsTheErrorDialog() {
        // "0812" makes the request fail, and the screen shows the server's message in the error
        // dialog.
        val failed = Host(false) { login("0812", it) }
        val dialog = awaitDialog()
        assertTrue(dialog.message().contains("Invalid phone number"))
        // The neutral button ends the flow: the screen finishes with RESULT_CANCELED and the
        // callback gets null.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertEquals(null, failed.close())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed.screen).resultCode)

        val wrong = Host(false) { login(phone, it) }
        val trx = wrong.transaction()
        // Replaces every digit with a different one (0 becomes 1, any other digit becomes 0), so
        // the typed code never matches; for example "1203" becomes "0010".
        wrong.type(trx.otp.map { if (it == '0') '1' else '0' }.joinToString(""))
        // Passing the first dialog makes the wait skip it and find the new one.
        assertTrue(awaitDialog(dialog).message().contains("Wrong OTP"))
        assertFalse(trx.validated)
    }

    @Test
    fun theHeScreenReturnsOnceValidatedAndCountedDown() {
        // A NETWORK_VERIFICATION login, which the screen verifies over the cellular network.
        val host = login("NETWORK_VERIFICATION")
        val trx = host.transaction()
        val countdown = shown { host.screen.findViewById<TextView>(R.id.countdown_tv) }
        // Answers the SDK's cellular network request with a network, which lets verification go
        // through.
        answerCellularRequest(ShadowNetwork.newInstance(7))
        await { trx.validated }
        // The transaction is validated but the screen has not finished: it closes only after its
        // countdown, which is already showing text.
        assertFalse(host.screen.isFinishing)
        assertTrue(countdown.text.isNotEmpty())
        assertEquals(trx.id, host.close())
    }

    @Test
    fun theMiscallScreenFillsItselfFromTheCall() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        val callLog = Robolectric.setupContentProvider(MiscallOtpTest.CallLogProvider::class.java, CallLog.AUTHORITY)
        val host = login("AUTO_READ_OTP")
        val trx = host.transaction()
        // Waiting for the boxes makes sure the screen is up and listening before the call arrives.
        host.boxes()
        // The log row is written before the ringing, so the calling number is already there when
        // the screen reacts to the state change.
        callLog.calls += arrayOf<Any>(server.callingNumber(trx), System.currentTimeMillis(), CallLog.Calls.MISSED_TYPE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING)
        assertEquals(trx.id, host.close())
    }

    @Test
    fun theWhatsappScreenFillsItselfFromTheZeroTapCode() {
        installWhatsapp("com.whatsapp")
        val host = login("OTP_WHATSAPP")
        val trx = host.transaction()
        host.boxes()
        // The zero-tap broadcast carries the code from the WhatsApp package, and the screen fills
        // itself and returns with no typing.
        app.sendBroadcast(otpRetrieved(trx.otp, "com.whatsapp"))
        assertEquals(trx.id, host.close())
    }

    @Test
    fun theMagicOtpScreenOpensWhatsappThenTakesTheOtp() {
        installWhatsapp("com.whatsapp")
        val host = login("MAGIC_OTP")
        val trx = host.transaction()
        host.type(trx.otp)
        // By the time the typed OTP has been handled, the screen has started an activity in the
        // WhatsApp package.
        assertEquals("com.whatsapp", shadowOf(host.screen).nextStartedActivity.`package`)
        assertEquals(trx.id, host.close())
    }

    @Test
    fun theMagicLinkScreenOpensWhatsappAndReturnsOnceTheLinkIsValidated() {
        installWhatsapp("com.whatsapp")
        val host = login("MAGIC_LINK")
        val trx = host.transaction()
        // peekNextStartedActivity leaves the intent in place; shown waits until the screen has
        // launched WhatsApp.
        assertEquals("com.whatsapp", shown { shadowOf(host.screen).peekNextStartedActivity() }.`package`)
        // Creating MagicLinkActivity with the server's link for this transaction is what validates
        // it and lets the screen return.
        Robolectric.buildActivity(MagicLinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(server.magicLink(trx))))
            .create()
        assertEquals(trx.id, host.close())
        assertTrue(trx.validated)
    }

    @Test
    fun theManualScreenShowsOneButtonPerGatewayAndReturnsAtOnceForAnAuthenticatedPhone() {
        val host = Host(true) { login(phone, it) }
        val buttons = host.gatewayButtons()
        // One button per gateway, labelled as the server names it and in the server's order.
        assertEquals(server.gateways.values.map { it.first }, buttons.map { it.text.toString() })
        buttons.first { it.text.toString() == "SMS" }.performClick()
        val trx = host.transaction()
        host.type(trx.otp)
        assertEquals(trx.id, host.close())

        // Back on the picker, or on the code screen it opened, leaves the flow with no new request.
        val onPicker = Host(true) { login(phone, it) }
        onPicker.gatewayButtons()
        val gateways = onPicker.otpViewModel.gatewayPromise.value
        assertEquals(null, onPicker.back())
        // The gateway promise is the same after back, so leaving the picker made no new gateway
        // request.
        assertEquals(gateways, onPicker.otpViewModel.gatewayPromise.value)
        val onCode = Host(true) { login(phone, it) }
        // Picking a gateway opens the code screen, and boxes() waits until it shows.
        onCode.gatewayButtons().first().performClick()
        onCode.boxes()
        val requested = server.transactions.size
        assertEquals(null, onCode.back())
        // Back on the code screen likewise adds no transaction on the server.
        assertEquals(requested, server.transactions.size)

        server.authenticatedPhones += "+628000000002"
        // An authenticated phone gets no picker. The screens close at once and return the gateway
        // promise's own transaction id.
        val known = Host(true) { login("+628000000002", it) }
        val transactionId = known.close()
        assertEquals(known.otpViewModel.gatewayPromise.value!!.transactionId, transactionId)
    }
}
