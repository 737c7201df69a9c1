/*
 * Covers the manual gateway flow. otpManual(...).login returns an OtpGatewayPromise that lists the
 * server's gateways, and pick(number, ...) requests the OTP through the chosen gateway. pick gives
 * an OtpPromise, which validate then completes. The tests also cover an authenticated phone, whose
 * promise already carries a transaction id and offers no gateways, and the cases pick refuses.
 */
package com.cyrodex.fia

import com.cyrodex.fia.FiaTestSupport.activity
import com.cyrodex.fia.FiaTestSupport.result
import com.cyrodex.fia.FiaTestSupport.server
import com.cyrodex.fia.exceptions.IllegalValidateException
import com.cyrodex.fia.objects.OtpAuthType
import com.cyrodex.fia.objects.OtpGateway
import com.cyrodex.fia.objects.OtpGatewayPromise
import com.cyrodex.fia.objects.OtpPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManualGatewayTest {
    @Before
    fun setUp() {
        FiaTestSupport.initialize()
    }

    /**
     * The additional info given here must reach the server transaction that a later pick creates.
     */
    private fun gateways(phone: String): OtpGatewayPromise =
        result { FIAFactory.getInstance().otpManual(activity()).login(phone, mapOf("order" to "A-1"), it) }

    private fun pick(promise: OtpGatewayPromise, number: Int): OtpPromise = result { promise.pick(number, it) }

    @Test
    fun pickRequestsTheOtpThroughTheChosenGateway() {
        val promise = gateways("+628123456789")
        assertFalse(promise.getException().toString(), promise.hasException)
        assertFalse(promise.isAuthenticated())
        // Each server entry becomes one gateway: its key is the number and the first element of
        // its value is the label.
        assertEquals(server.gateways.map { OtpGateway(it.key, it.value.first) }, promise.gateways)

        // Gateway 2 is expected to give Voice authentication, and its transaction keeps the
        // promise's activity id and the login's additional info.
        val otpPromise = pick(promise, 2)
        val trx = server.transactions.getValue(otpPromise.transactionId)
        assertEquals(OtpAuthType.Voice, otpPromise.authType)
        assertEquals(promise.getActivityId(), trx.activityId)
        assertEquals(mapOf("order" to "A-1"), trx.additionalInfo)
        var validated = false
        // The OTP is taken straight from the server transaction, so validation has to reach the
        // success callback.
        otpPromise.validate(trx.otp) { validated = true }
        FiaTestSupport.await { validated }
    }

    @Test
    fun anAuthenticatedPhoneNeedsNoChoice() {
        server.authenticatedPhones += "+628111111111"
        val promise = gateways("+628111111111")
        assertTrue(promise.isAuthenticated())
        assertTrue(promise.transactionId.isNotEmpty())
        assertTrue(promise.gateways.isEmpty())
        // With no gateways offered there is nothing to pick, so pick fails with
        // IllegalValidateException instead of making a request.
        assertTrue(pick(promise, 1).exception is IllegalValidateException)
    }

    @Test
    fun pickRejectsAnUnofferedGatewayAndAFailedPromise() {
        // Number 99 is not among the offered gateways. "0812" makes login itself fail, and pick on
        // that failed promise is refused the same way.
        assertTrue(pick(gateways("+628123456789"), 99).exception is IllegalValidateException)
        val failed = gateways("0812")
        assertTrue(failed.hasException)
        assertTrue(pick(failed, 1).exception is IllegalValidateException)
    }
}
