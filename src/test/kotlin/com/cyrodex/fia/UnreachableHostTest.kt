/*
 * Shows that when the server's host cannot be reached, login still completes its callback, with a
 * promise whose exception is BadConnectionException instead of a thrown error.
 */
package com.cyrodex.fia

import com.cyrodex.fia.FiaTestSupport.activity
import com.cyrodex.fia.FiaTestSupport.result
import com.cyrodex.fia.exceptions.BadConnectionException
import com.cyrodex.fia.objects.OtpPromise
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs in its own JVM, where fia.base_url names a host that never resolves. */
@RunWith(RobolectricTestRunner::class)
class UnreachableHostTest {
    @Test
    fun anUnreachableHostGivesBadConnectionException() {
        FiaTestSupport.initialize()
        // result waits for the callback, so the check runs after the failed connection has been
        // reported.
        val promise = result<OtpPromise> { FIAFactory.getInstance().otp(activity()).login("+628123456789", it) }
        assertTrue(promise.exception is BadConnectionException)
    }
}
