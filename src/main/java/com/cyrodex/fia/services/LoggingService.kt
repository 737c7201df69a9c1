/*
 * Buffers error reports on disk and sends them to a remote log endpoint. A caller binds to the
 * service, gets the instance through the binder, and calls saveLog. saveLog serializes the phone,
 * a truncated stack trace and the optional request and response, stores them, and starts an upload
 * on a new thread. The upload posts each stored entry in turn and removes only those that get a
 * 2xx reply. Entries that fail stay stored until a later upload.
 */
package com.cyrodex.fia.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.data_objects.LogAttributes
import com.cyrodex.fia.data_objects.LogEntry
import com.cyrodex.fia.exceptions.BadResponseException
import com.cyrodex.fia.externals.ServiceLocator
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class LoggingService: Service() {
    private val api = ServiceLocator.getRemoteApi()
    private val jsonHelper = ServiceLocator.getJsonUtils()
    /**
     * Built on first use because shared preferences need the service's context, and that context
     * is attached only after the service object is constructed.
     */
    private val logStore by lazy { LogStore(this) }

    private val binder = LocalBinder()
    /**
     * Bound clients get this instance through the binder and can then call saveLog and startUpload
     * directly.
     */
    inner class LocalBinder : android.os.Binder() {
        fun getService(): LoggingService = this@LoggingService
    }
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    companion object {
        private const val MAX_REQUEST_LENGTH = 512
        private const val MAX_RESPONSE_LENGTH = 512
        private const val MAX_EXCEPTION_LENGTH = 512
    }

    /**
     * Keeps at most max characters and passes null through. For example, a 600-character trace
     * becomes its first 512.
     */
    private fun truncate(string: String?, max: Int): String? {
        return string?.take(max)
    }
    fun saveLog(
        phone: String,
        exception: Exception,
        request: String? = null,
        response: String? = null,
    ) {
        // A long stack trace loses its lower frames at 512 characters. An absent request or
        // response is stored as a JSON null.
        val logEntry = mapOf(
            "phone" to phone,
            "exception" to truncate(exception.stackTraceToString(), MAX_EXCEPTION_LENGTH),
            "request" to truncate(request, MAX_REQUEST_LENGTH),
            "response" to truncate(response, MAX_RESPONSE_LENGTH),
        )
        val serializeLogEntry = jsonHelper.json.encodeToString(logEntry)
        // Saved before the upload starts, so the entry survives even if the upload never finishes.
        logStore.logs.add(serializeLogEntry)
        logStore.save()

        startUpload()
    }

    /**
     * Returns at once. Each call starts a new thread, and these threads wait on the synchronized
     * upload method.
     */
    fun startUpload() {
        if (FIAImpl.isDebug()) {
            Log.i("LoggingCount", "${logStore.logs.size}")
        }
        val backgroundThread = Thread {
            launchUploadTask()
        }
        backgroundThread.start()
    }

    // One upload at a time, so an entry is not sent twice by uploads started close together.
    @Synchronized
    private fun launchUploadTask() {
        // runBlocking keeps the whole pass on this thread, so the lock stays held until every
        // entry has been tried.
        runBlocking {
            // Works on a copy, so removals here and additions from saveLog don't disturb the loop.
            // Entries added meanwhile wait for the next pass.
            logStore.logs.toList().iterator().apply {
                while (hasNext()) {
                    val storedLog = next()
                    try {
                        val storedFields = jsonHelper.json.decodeFromString<Map<String, String?>>(storedLog)
                        // The timestamp is the upload time, not the time the error was saved. A
                        // missing exception or phone becomes an empty string.
                        val log = LogEntry(
                            Date().time,
                            "sdk-logs",
                            "fia",
                            packageName,
                            storedFields["exception"] ?: "",
                            LogAttributes(
                                FIAImpl.merchantKey,
                                FIAImpl.getVersion(),
                                if (FIAImpl.isStaging()) "staging" else "production",
                                storedFields["phone"] ?: "",
                                storedFields["request"],
                                storedFields["response"],
                            )
                        )
                        val body = jsonHelper.json.encodeToString(log)
                        val headers = mapOf(
                            "Api-Key" to "YOUR_NEW_RELIC_LICENSE_KEY"
                        )

                        // When the fia.log_url system property is set, it replaces the default
                        // endpoint.
                        val response = api.postJson(System.getProperty("fia.log_url") ?: "https://log-api.newrelic.com/log/v1", body, headers, true)
                        // Any status outside 200–299, such as 403, is thrown so that the catch
                        // keeps the entry.
                        if (response.code < 200 || response.code >= 300) {
                            throw BadResponseException("(${response.code}) ${response.string}")
                        }
                        // Reached only after a 2xx reply, so only delivered entries leave the
                        // store.
                        logStore.removeLog(storedLog)

                        if (FIAImpl.isDebug()) {
                            Log.i("LoggingUpload", response.string)
                        }
                    } catch (e: Exception) {
                        if (FIAImpl.isDebug()) {
                            Log.e("LoggingUpload", e.message ?: e.stackTraceToString())
                        }
                        // errors are ignored; the entry stays in the store for a later upload
                    }
                }
            }
            // Written once after the loop. If the process dies mid-pass, entries already delivered
            // are sent again next time.
            logStore.save()
        }
    }
}
