/*
 * Receives OTP_RETRIEVED broadcasts and passes a code that came from WhatsApp to ZeroTapOtpBus.
 * onReceive logs and ignores every other action. handleWhatsappOtp drops the intent unless
 * isIntentFromWhatsapp accepts it, then logs any error signal and whether the request_id matches a
 * stored handshake, and publishes only a non-blank code. A request_id mismatch only changes the
 * log output, never whether the code is published.
 */
package com.cyrodex.fia.zerotap

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.zerotap.WhatsappZeroTap.ACTION_OTP_RETRIEVED
import com.cyrodex.fia.zerotap.WhatsappZeroTap.TAG

class WhatsappZeroTapReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (FIAImpl.isDebug()) {
            Log.d(TAG, "onReceive action=${intent.action}")
        }
        when (intent.action) {
            ACTION_OTP_RETRIEVED -> handleWhatsappOtp(context, intent)
            else -> if (FIAImpl.isDebug()) {
                Log.w(TAG, "Ignoring unexpected action: ${intent.action}")
            }
        }
    }

    companion object {

        /**
         * In the companion so it can be called without a receiver instance; the source check runs
         * first, and nothing after it is reached for an intent that fails it.
         */
        fun handleWhatsappOtp(context: Context, intent: Intent) {
            if (!WhatsappZeroTap.isIntentFromWhatsapp(intent)) {
                if (FIAImpl.isDebug()) {
                    Log.w(TAG, "Dropping an OTP_RETRIEVED intent that did not come from whatsapp")
                }
                return
            }
            WhatsappZeroTap.logDebugSignals(intent)
            // Only logs; an unknown or missing request_id still reaches publish.
            logHandshakeMatch(context, intent)
            val code = WhatsappZeroTap.extractCode(intent)
            // Null, empty or whitespace-only codes are dropped and nothing is published.
            if (code.isNullOrBlank()) {
                if (FIAImpl.isDebug()) {
                    Log.e(TAG, "Whatsapp otp intent carried no code")
                }
                return
            }
            if (FIAImpl.isDebug()) {
                // Logs the code's length rather than the code itself.
                Log.d(TAG, "Received a whatsapp otp of ${code.length} digits")
            }
            ZeroTapOtpBus.publish(code)
        }

        private fun logHandshakeMatch(context: Context, intent: Intent) {
            val handshakeId = WhatsappZeroTap.extractHandshakeId(intent)
            if (WhatsappZeroTap.isKnownHandshakeId(context, handshakeId)) {
                if (FIAImpl.isDebug()) {
                    Log.d(TAG, "Matched handshake request_id=$handshakeId")
                }
            } else if (FIAImpl.isDebug()) {
                Log.w(
                    TAG,
                    "request_id=$handshakeId is not one this install issued " +
                        "(known: ${WhatsappZeroTap.knownHandshakeIds(context)}); " +
                        "accepting the code anyway, the intent is verifiably from whatsapp",
                )
            }
        }
    }
}
