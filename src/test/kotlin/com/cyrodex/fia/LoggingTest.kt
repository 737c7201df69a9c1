/*
 * Makes a login fail and follows the error through the logging service. The error is saved in the
 * "logs" string set of the "com-cyrodex-fia" preferences, then uploaded, then removed once the
 * server accepts it. If the server refuses the upload, the entry is kept for the next try. The
 * first test checks the fields of an uploaded entry; the second checks that two concurrent uploads
 * send a saved entry only once.
 */
package com.cyrodex.fia

import com.cyrodex.fia.FiaTestSupport.activity
import com.cyrodex.fia.FiaTestSupport.await
import com.cyrodex.fia.FiaTestSupport.result
import com.cyrodex.fia.FiaTestSupport.server
import com.cyrodex.fia.objects.OtpPromise
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    /**
     * initialize returns the bound logging service, and the second test calls its startUpload
     * directly.
     */
    private val service = FiaTestSupport.initialize()

    @After
    fun tearDown() {
        // Every test shares the server, so refusal is switched back off here even when an assert
        // fails.
        server.acceptLogs = true
    }

    private fun savedLogs() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("com-cyrodex-fia", 0).getStringSet("logs", setOf())!!

    private fun failingRequest() {
        // "0812" makes the server answer with an invalid phone number error, which produces the
        // logged BadResponseException.
        result<OtpPromise> { FIAFactory.getInstance().otp(activity()).login("0812", it) }
    }

    @Test
    fun aFlowErrorIsSavedAndUploadedThenRemoved() {
        val before = server.logs.size
        failingRequest()
        // Both conditions are needed: the server's count grows when the upload arrives, but the
        // saved set empties only after the upload succeeds.
        await { server.logs.size == before + 1 && savedLogs().isEmpty() }

        val entry = server.logs.last()
        val attributes = entry.getValue("attributes").jsonObject.mapValues { it.value.jsonPrimitive.content }
        assertEquals("sdk-logs", entry.getValue("logtype").jsonPrimitive.content)
        assertEquals("fia", entry.getValue("service").jsonPrimitive.content)
        assertTrue(entry.getValue("message").jsonPrimitive.content.startsWith("com.cyrodex.fia.exceptions.BadResponseException"))
        // The message starts with the exception's class name and is held to at most 512
        // characters.
        assertTrue(entry.getValue("message").jsonPrimitive.content.length <= 512)
        assertEquals(FiaTestSupport.MERCHANT_KEY, attributes["merchantKey"])
        assertEquals("1.3.4", attributes["sdkVersion"])
        assertEquals("production", attributes["environment"])
        assertEquals("0812", attributes["phone"])
        assertTrue(attributes.getValue("request").contains("\"function\":\"login\""))
        assertTrue(attributes.getValue("response").contains("Invalid phone number"))
    }

    @Test
    fun aRefusedUploadKeepsTheEntryForTheNextUpload() {
        server.acceptLogs = false
        val refused = server.refusedLogs
        val before = server.logs.size
        failingRequest()
        await { server.refusedLogs == refused + 1 }
        // After the refusal, exactly one entry stays saved: the one from this failure.
        assertEquals(1, savedLogs().size)

        // Two uploads at once, as when the service connects while a flow saves a log: one of them
        // sends the entry.
        server.acceptLogs = true
        service.startUpload()
        service.startUpload()
        await { server.logs.size > before && savedLogs().isEmpty() }
        // Gives a late second upload time to arrive, so the check below can prove that the count
        // grew by exactly one.
        Thread.sleep(300)
        assertEquals(before + 1, server.logs.size)
    }
}
