package com.cyrodex.fia

import android.net.Network
import com.cyrodex.fia.FiaTestSupport.activity
import com.cyrodex.fia.FiaTestSupport.answerCellularRequest
import com.cyrodex.fia.FiaTestSupport.connectivity
import com.cyrodex.fia.FiaTestSupport.outcome
import com.cyrodex.fia.FiaTestSupport.result
import com.cyrodex.fia.FiaTestSupport.server
import com.cyrodex.fia.exceptions.IllegalValidateException
import com.cyrodex.fia.exceptions.UnknownFIAException
import com.cyrodex.fia.exceptions.VerificationFailedException
import com.cyrodex.fia.objects.OtpAuthType
import com.cyrodex.fia.objects.OtpPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class HeadlessOtpTest {
    private val phone = "+628123456789"

    @Before
    fun setUp() {
        FiaTestSupport.initialize()
    }

    private fun login(authType: String, phone: String = this.phone): OtpPromise {
        server.authType = authType
        return result { FIAFactory.getInstance().otp(activity()).login(phone, it) }
    }

    @Test
    fun everyFunctionRequestsAnOtpWithWhatTheServerChose() {
        val otp = FIAFactory.getInstance().otp(activity())
        val info = mapOf("order" to "A-1")
        val requests = mapOf<String, ((OtpPromise) -> Unit) -> Unit>(
            "login" to { otp.login(phone, info, it) },
            "register" to { otp.register(phone, info, it) },
            "transaction" to { otp.transaction(phone, info, it) },
            "forget password" to { otp.forgetPassword(phone, info, it) },
        )
        requests.forEach { (function, request) ->
            val promise = result(request)
            val trx = server.transactions.getValue(promise.transactionId)
            assertFalse(promise.hasException)
            assertEquals(OtpAuthType.SMS, promise.authType)
            assertEquals(6, promise.digitCount)
            assertEquals(function, trx.function)
            assertEquals(info, trx.additionalInfo)
            assertEquals(trx.activityId, promise.activityId)
            assertTrue(promise.activityId.isNotEmpty())
        }
    }

    @Test
    fun validateAcceptsTheDeliveredOtpAndRejectsOthers() {
        val promise = login("OTP_SMS")
        val otp = server.transactions.getValue(promise.transactionId).otp
        // Each digit turns into '0', or into '1' where it was '0', so every digit differs but the
        // length stays the same: 305 becomes 010.
        val wrong = otp.map { if (it == '0') '1' else '0' }.joinToString("")

        // A wrong code of full length comes back as UnknownFIAException, while a code one digit
        // short gives IllegalValidateException.
        assertTrue(outcome { f, v -> promise.validate(wrong, f, v) } is UnknownFIAException)
        assertTrue(outcome { f, v -> promise.validate(otp.drop(1), f, v) } is IllegalValidateException)
        assertEquals(null, outcome { f, v -> promise.validate(otp, f, v) })
        assertTrue(server.transactions.getValue(promise.transactionId).validated)
        // A network-verification promise refuses validate even with the right code.
        val he = login("NETWORK_VERIFICATION")
        assertTrue(outcome { f, v -> he.validate(otp, f, v) } is IllegalValidateException)
    }

    @Test
    fun validateHeFetchesTheNetworkVerificationUrlOverTheCellularNetwork() {
        val cellular = ShadowNetwork.newInstance(7)
        var boundWhileFetched: Network? = null
        server.onNetworkVerification = { boundWhileFetched = connectivity.boundNetworkForProcess }
        val promise = login("NETWORK_VERIFICATION")
        // validateHE starts first, then answerCellularRequest waits for the SDK's cellular request
        // and grants network 7.
        assertEquals(null, outcome { f, v -> promise.validateHE(f, v); answerCellularRequest(cellular) })
        assertEquals(cellular, boundWhileFetched)
        // Afterwards the process is unbound and the cellular request is released.
        assertEquals(null, connectivity.boundNetworkForProcess)
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        assertTrue(server.transactions.getValue(promise.transactionId).validated)

        server.offNetworkPhones += "+628000000001"
        val offNetwork = login("NETWORK_VERIFICATION", "+628000000001")
        assertTrue(outcome { f, v -> offNetwork.validateHE(f, v); answerCellularRequest(cellular) } is VerificationFailedException)
        assertEquals(null, connectivity.boundNetworkForProcess)
        assertTrue(outcome { f, v -> login("OTP_SMS").validateHE(f, v) } is IllegalValidateException)

        // Where the process can't be bound, the URL is fetched over the default network.
        val unbindable = login("NETWORK_VERIFICATION")
        // Answering with no network unregisters the request and calls onUnavailable, and the fetch
        // still succeeds.
        assertEquals(null, outcome { f, v -> unbindable.validateHE(f, v); answerCellularRequest(null) })
        // The hook ran again on this fetch, so null means nothing was bound.
        assertEquals(null, boundWhileFetched)
        assertTrue(server.transactions.getValue(unbindable.transactionId).validated)
    }

    @Test
    fun aServerErrorGivesAPromiseWithTheException() {
        val promise = login("OTP_SMS", "0812")
        assertTrue(promise.hasException)
        assertTrue(promise.exception.message!!.contains("Invalid phone number"))
    }
}
