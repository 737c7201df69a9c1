package com.cyrodex.fia.zerotap

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.cyrodex.fia.FIAImpl
import java.util.concurrent.TimeUnit

/**
 * In-process hand-off of an extracted WhatsApp OTP code to the single active listener.
 *
 * A code may be published before any listener exists, so the most recent code is buffered
 * briefly and handed over when a listener registers. Codes are always delivered on the main
 * thread.
 */
internal object ZeroTapOtpBus {

    private var listener: ((String) -> Unit)? = null
    private var bufferedCode: String? = null
    private var bufferedAt: Long = 0L
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * How long a code that arrives before a listener registers is considered still relevant.
     * Older buffered codes are dropped instead of being delivered.
     */
    private val CODE_RETENTION_MS = TimeUnit.MINUTES.toMillis(5)

    /** Takes the buffered code out of the buffer; returns it only if it is not too old. */
    private fun takeBuffered(): String? {
        val code = bufferedCode ?: return null
        // Age is measured on the wall clock, so a clock change between publish and listen can make
        // a code look older or newer than it really is.
        val age = System.currentTimeMillis() - bufferedAt
        // The buffer is cleared before the age check, so a stale code is discarded rather than
        // left to be checked again on the next listen.
        bufferedCode = null
        bufferedAt = 0L
        if (age > CODE_RETENTION_MS) {
            if (FIAImpl.isDebug()) {
                Log.d("FIAWhatsappZeroTap", "Dropping a buffered whatsapp otp that is " + age + "ms old")
            }
            return null
        }
        return code
    }

    /** Delivers [code] on the main thread. */
    private fun deliver(callback: (String) -> Unit, code: String) {
        // Posting keeps the callback out of the synchronized block, so it runs after the lock is
        // released even when called from the main thread.
        mainHandler.post { callback(code) }
    }

    /** Hands [code] to the listener, or buffers it when nobody is listening yet. */
    @Synchronized
    fun publish(code: String) {
        val l = listener
        if (l == null) {
            if (FIAImpl.isDebug()) {
                Log.d("FIAWhatsappZeroTap", "Nobody is listening yet; buffering the whatsapp otp")
            }
            // Only the latest code is kept; a second publish before any listener overwrites the
            // first.
            bufferedCode = code
            bufferedAt = System.currentTimeMillis()
            return
        }
        deliver(l, code)
    }

    /** Registers [callback] as the single active listener, delivering any buffered code. */
    @Synchronized
    fun listen(callback: (String) -> Unit) {
        // A later listen replaces the earlier callback, which then receives nothing further.
        listener = callback
        // A code published before this registration is still waiting in the buffer.
        takeBuffered()?.let { deliver(callback, it) }
    }

    /** Drops the listener and any buffered code. */
    @Synchronized
    fun reset() {
        // Codes already posted to the main thread are not cancelled and still reach their
        // callback.
        listener = null
        bufferedCode = null
        bufferedAt = 0L
    }
}
