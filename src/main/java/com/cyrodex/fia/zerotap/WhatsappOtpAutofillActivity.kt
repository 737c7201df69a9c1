/*
 * Forwards the WhatsApp OTP intent to the receiver, then raises the app's existing task or
 * relaunches it, and closes itself whether or not either step succeeded.
 */
package com.cyrodex.fia.zerotap

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.cyrodex.fia.FIAImpl

/**
 * Activity that receives WhatsApp's `com.whatsapp.otp.OTP_RETRIEVED` intent,
 * hands it to [WhatsappZeroTapReceiver], brings the app back to the front
 * and finishes immediately.
 */
class WhatsappOtpAutofillActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
        returnToApp()
        // Runs last, after returnToApp, so the activity closes even if raising the app failed,
        // since that failure is caught and only logged.
        finish()
    }

    private fun handleIntent(rawIntent: Intent?) {
        // A null intent or any other action never reaches the receiver; it is only logged, and
        // only in debug builds.
        if (rawIntent != null && rawIntent.action == "com.whatsapp.otp.OTP_RETRIEVED") {
            WhatsappZeroTapReceiver.handleWhatsappOtp(this, rawIntent)
        } else if (FIAImpl.isDebug()) {
            Log.w(
                "FIAWhatsappZeroTap",
                "One tap activity started with an unexpected intent: ${rawIntent?.action}",
            )
        }
    }

    private fun returnToApp() {
        runCatching {
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            am.appTasks.firstOrNull()?.let {
                it.moveToFront()
                // This returns from returnToApp itself, so the launch intent is used only when the
                // app has no task.
                return
            }
            val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(launch)
        }.onFailure {
            if (FIAImpl.isDebug()) {
                Log.e("FIAWhatsappZeroTap", "Could not bring the app back to the front", it)
            }
        }
    }
}
