/*
 * Watches the phone's call state and call log to catch the number of an incoming call that arrives
 * after construction, and hands that number once to a caller-supplied callback. On API 31 and
 * above the callback reports state only, so any call activity starts a poll of the newest call-log
 * entry every 250 ms for up to 10 s. Below API 31 the legacy listener may also give the ringing
 * number directly. The first number found is buffered on the main thread until requestToken
 * supplies a callback, and listening then stops; a 3-minute timer stops it otherwise. Atomic flags
 * coordinate the main thread and one daemon scheduler thread.
 */
package com.cyrodex.fia.externals

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import com.cyrodex.fia.interfaces.TokenProvider
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class MissedCallDetector(context: Context) : TokenProvider {

    /**
     * The application context lets the detector outlive the caller's Activity without holding on
     * to it.
     */
    private val context = context.applicationContext
    private val telephonyManager =
        this.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    /**
     * Listener callbacks and all reads and writes of numberCallback and pendingNumber run on the
     * main looper.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * A single thread, so poll steps never overlap; once shutdownNow has run, new schedules are
     * rejected.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        createListenerThread(runnable)
    }

    /**
     * Baseline date of the newest incoming-type entry at construction; only later entries count.
     * It is 0 when the log is empty, unreadable or its newest entry is outgoing, so then any entry
     * qualifies.
     */
    private val lastCallTime = readLastCall()?.second ?: 0L
    private val stopped = AtomicBoolean(false)

    private var pendingNumber: String? = null
    private var numberCallback: ((String) -> Unit)? = null
    /**
     * Guarantees one report even if the legacy listener and a poll find a number at the same
     * moment.
     */
    private val numberReported = AtomicBoolean(false)
    /**
     * Allows one poll loop at a time; it is cleared when a window expires so a later state change
     * can start another.
     */
    private val awaitingNumber = AtomicBoolean(false)

    @Volatile
    private var lastCallState = TelephonyManager.CALL_STATE_IDLE

    /**
     * Every state change except an idle-to-idle repeat starts polling. For example, RINGING and
     * then IDLE both call startNumberPolling, and the guard there keeps a single loop.
     */
    private val stateCallback: (Int, String?) -> Unit = { state, incomingNumber ->
        // Only the legacy listener delivers the ringing number directly
        if (state == TelephonyManager.CALL_STATE_RINGING &&
            !incomingNumber.isNullOrBlank()
        ) {
            reportNumber(incomingNumber)
        }

        if (
            state != TelephonyManager.CALL_STATE_IDLE ||
            lastCallState != TelephonyManager.CALL_STATE_IDLE
        ) {
            // If reportNumber already ran, stopped is set and this returns at once.
            startNumberPolling()
        }

        lastCallState = state
    }

    @Volatile
    private var telephonyCallback: TelephonyCallback? = null

    @Volatile
    private var phoneStateListener: PhoneStateListener? = null

    /**
     * On API 31 and above, callbacks are routed to the main handler. Below that, the listener is
     * created inside a main-thread post so it runs on the main looper, and the stopped check keeps
     * it from registering after an early shutdown.
     */
    init {
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyCallback = createTelephonyCallback()
            telephonyManager.registerTelephonyCallback(
                { command -> handler.post(command) },
                telephonyCallback!!
            )
        } else {
            handler.post {
                if (stopped.get()) return@post

                phoneStateListener = createPhoneStateListener()
                @Suppress("DEPRECATION")
                telephonyManager.listen(
                    phoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE
                )
            }
        }

        // After 180 s without a number, listening and polling end.
        scheduleTask(LISTEN_TIMEOUT_MS) {
            shutdown()
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun createTelephonyCallback(): TelephonyCallback {
        return object : TelephonyCallback(), TelephonyCallback.CallStateListener {
            override fun onCallStateChanged(state: Int) {
                stateCallback(state, null)
            }
        }
    }

    private fun createPhoneStateListener(): PhoneStateListener {
        return object : PhoneStateListener() {
            @Deprecated("For android sdk int lower than 31")
            override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                super.onCallStateChanged(state, phoneNumber)
                stateCallback(state, phoneNumber)
            }
        }
    }

    /**
     * The number is delivered through the main handler, not the executor, so it still arrives
     * after shutdown kills the scheduler thread.
     */
    private fun reportNumber(number: String) {
        if (!numberReported.compareAndSet(false, true)) return

        handler.post {
            if (numberCallback == null) {
                pendingNumber = number
            } else {
                numberCallback?.invoke(number)
            }
        }

        shutdown()
    }

    private fun startNumberPolling() {
        if (stopped.get()) return
        if (!awaitingNumber.compareAndSet(false, true)) return

        // The 10 s window is fixed when the loop starts, not renewed by later state changes.
        val deadline = System.currentTimeMillis() + PENDING_WINDOW_MS

        scheduleTask(0L) { pollNumber(deadline) }
    }

    /**
     * Example: with a baseline of 1000 and a newest entry dated 1500 that has a number, it
     * reports. While the entry stays at 1000 or has a blank number, it retries every 250 ms, about
     * 40 times, until the deadline.
     */
    private fun pollNumber(deadline: Long) {
        if (stopped.get()) return

        val lastCall = readLastCall()

        val number = lastCall?.first
        val time = lastCall?.second

        if (time != null && time > lastCallTime && !number.isNullOrBlank()) {
            reportNumber(number)
            return
        }

        if (System.currentTimeMillis() >= deadline) {
            awaitingNumber.set(false)
            return
        }

        scheduleTask(POLL_INTERVAL_MS) {
            pollNumber(deadline)
        }
    }

    /**
     * compareAndSet makes repeat calls from the timeout, the report or either thread do nothing.
     * Unregister errors are swallowed so the executor is still shut down, which also cancels the
     * pending timeout and poll tasks.
     */
    private fun shutdown() {
        if (!stopped.compareAndSet(false, true)) return

        try {
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                telephonyCallback?.let { callback ->
                    telephonyManager.unregisterTelephonyCallback(callback)
                }
            } else {
                phoneStateListener?.let { listener ->
                    @Suppress("DEPRECATION")
                    telephonyManager.listen(
                        listener,
                        PhoneStateListener.LISTEN_NONE
                    )
                }
            }
        } catch (_: Throwable) {
        }

        executor.shutdownNow()
    }

    /**
     * Swallows rejection after shutdown, so late state changes quietly do nothing.
     */
    private fun scheduleTask(delayMs: Long, task: () -> Unit) {
        try {
            executor.schedule({ task() }, delayMs, TimeUnit.MILLISECONDS)
        } catch (_: Throwable) {
        }
    }

    // Latest call-log entry as (number, date); outgoing and voicemail entries are skipped
    private fun readLastCall(): Pair<String, Long>? {
        val projection = arrayOf(
            CallLog.Calls.NUMBER,
            CallLog.Calls.DATE,
            CallLog.Calls.TYPE
        )

        // The limit parameter together with DATE descending asks for only the newest entry; column
        // indexes 0 to 2 follow the projection order.
        val uri = CallLog.Calls.CONTENT_URI
            .buildUpon()
            .appendQueryParameter("limit", "1")
            .build()

        val cursor = try {
            context.contentResolver.query(
                uri,
                projection,
                null,
                null,
                "${CallLog.Calls.DATE} desc"
            )
        } catch (_: Throwable) {
            // Query failures such as a SecurityException without call-log permission are treated
            // as no entry.
            null
        } ?: return null

        return try {
            cursor.use { logs ->
                if (!logs.moveToFirst()) return@use null

                val type = logs.getInt(2)

                if (
                    type == CallLog.Calls.OUTGOING_TYPE ||
                    type == CallLog.Calls.VOICEMAIL_TYPE
                ) {
                    return@use null
                }

                // A null number becomes "", which pollNumber treats as blank and keeps polling
                // past.
                Pair(
                    logs.getString(0) ?: "",
                    logs.getLong(1)
                )
            }
        } catch (_: Throwable) {
            null
        }
    }

    private fun createListenerThread(runnable: Runnable): Thread {
        // A daemon thread, so leftover tasks never keep the process from exiting.
        return Thread(runnable, "fia-miscall-listener")
            .apply { isDaemon = true }
    }

    /**
     * Replaces any earlier callback. A buffered number is delivered once and cleared; a later
     * number goes straight to this callback.
     */
    override fun requestToken(callback: (String) -> Unit) {
        handler.post {
            numberCallback = callback

            pendingNumber?.let { number ->
                pendingNumber = null
                callback(number)
            }
        }
    }

    private companion object {
        const val POLL_INTERVAL_MS = 250L
        const val PENDING_WINDOW_MS = 10_000L
        const val LISTEN_TIMEOUT_MS = 180_000L
    }
}
