/*
 * Checks the miscall OTP. After an AUTO_READ_OTP login, listenToMiscall watches the phone's call
 * state. When a call rings and the state goes back to idle, the SDK reads the call log and takes
 * the last digitCount digits of the calling number as the OTP. The tests also check that listening
 * fails without READ_CALL_LOG permission and for a transaction of another auth type.
 * CallLogProvider answers the SDK's call log query from an in-memory list that the test appends
 * to.
 */
package com.cyrodex.fia

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import android.telephony.TelephonyManager
import com.cyrodex.fia.FiaTestSupport.activity
import com.cyrodex.fia.FiaTestSupport.result
import com.cyrodex.fia.FiaTestSupport.server
import com.cyrodex.fia.exceptions.FIAException
import com.cyrodex.fia.exceptions.IllegalValidateException
import com.cyrodex.fia.objects.OtpPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** The phone's call state and call log are the host's part: ShadowTelephonyManager and a test call log. */
@RunWith(RobolectricTestRunner::class)
class MiscallOtpTest {
    /** The phone's call log: rows of number, date, type, newest first. */
    class CallLogProvider : ContentProvider() {
        /**
         * Each row is number, date in epoch milliseconds, call type. CopyOnWriteArrayList lets the
         * test append rows while a query iterates them on another thread.
         */
        val calls = CopyOnWriteArrayList<Array<Any>>()

        override fun onCreate() = true
        /**
         * Ignores the projection, selection and sort order, and always returns every row sorted by
         * the date column, newest first.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
            MatrixCursor(arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE))
                .apply { calls.sortedByDescending { it[1] as Long }.forEach { addRow(it) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        FiaTestSupport.initialize()
    }

    private fun login(authType: String): OtpPromise {
        server.authType = authType
        return result { FIAFactory.getInstance().otp(activity()).login("+628123456789", it) }
    }

    private fun listenFailure(promise: OtpPromise): FIAException = result { promise.listenToMiscall(it) {} }

    @Test
    fun theNumberOfTheCallAfterTheRequestGivesTheOtp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        val log = Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        // An older missed call, dated a minute before the request, stays in the log, so the
        // expected OTP proves the call after the request is the one used.
        log.calls += arrayOf<Any>("+6221555000000", System.currentTimeMillis() - 60_000, CallLog.Calls.MISSED_TYPE)
        val promise = login("AUTO_READ_OTP")
        // callingNumber gives the number the server calls from for this transaction.
        val number = server.callingNumber(server.transactions.getValue(promise.transactionId))

        val otp = result<String> {
            // Listening starts inside the result block, before the state changes, so the ringing
            // is seen.
            promise.listenToMiscall(callback = it)
            val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
            telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, number)
            // Ringing then idle acts out a missed call. The log row is added afterwards, as the
            // phone would write it.
            telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
            log.calls += arrayOf<Any>(number, System.currentTimeMillis(), CallLog.Calls.MISSED_TYPE)
        }
        // For example, a calling number ending in 4321 with digitCount 4 gives the OTP "4321".
        assertEquals(number.takeLast(promise.digitCount), otp)
        // done(Unit) comes from the success callback, so a null cast means validation succeeded
        // and nothing reported a failure.
        assertNull(result<Any> { done -> promise.validate(otp, { done(it) }) { done(Unit) } } as? FIAException)
    }

    @Test
    fun miscallNeedsThePermissionsAndItsAuthType() {
        // No permission is granted yet, so the failure message names READ_CALL_LOG.
        assertTrue(listenFailure(login("AUTO_READ_OTP")).message!!.contains("READ_CALL_LOG"))
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        // Even with both permissions granted, an OTP_SMS transaction cannot listen for a miscall.
        assertTrue(listenFailure(login("OTP_SMS")) is IllegalValidateException)
    }
}
