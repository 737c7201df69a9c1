package com.cyrodex.fia

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.cyrodex.fia.externals.ServiceLocator
import com.cyrodex.fia.interfaces.FIA
import com.cyrodex.fia.objects.OtpActivitySettings
import com.cyrodex.fia.objects.OtpSettings
import com.cyrodex.fia.services.LoggingService
import com.keypaz.device_intelligence_android.KeypazSettings
import com.keypaz.device_intelligence_android.interfaces.Keypaz

class ApiConfig : FIA {
    private val engine = ServiceLocator.getStore()

    override fun initialize(context: Context, merchantKey: String, merchantAppId: String) {
        // Repeated calls return early, so the first merchant key and app id stay in effect and the
        // logging service is bound only once.
        if (isInitialized) return
        engine.initialize(context, merchantKey, merchantAppId)
        Companion.merchantKey = merchantKey
        Companion.merchantAppId = merchantAppId
        Intent(context, LoggingService::class.java)
            .also {
                // Binding through the application context keeps the connection independent of the
                // calling context's lifecycle; BIND_AUTO_CREATE creates the service if it is not
                // running.
                context.applicationContext.bindService(
                    it, LoggingConnection(), Context.BIND_AUTO_CREATE)
            }
        isInitialized = true
    }

    override fun otp(activity: Activity) = OtpSettings(activity)

    override fun otpActivity(activity: Activity) = OtpActivitySettings(activity)

    override fun setFeatures(block: KeypazSettings.() -> KeypazSettings) {
        engine.configureFeatures(block)
    }

    override fun getKeypaz(): Keypaz = engine.getKeypaz()

    class LoggingConnection internal constructor() : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            if (isDebug) {
                Log.i(
                    "LoggingService",
                    "Connected!"
                )
            }

            (service as? LoggingService.LocalBinder)
                ?.run {
                    (getService())
                        .also {
                            // From here on, logs go to the bound service instead of being
                            // discarded.
                            logger = it::addLog
                            it.startUpload()
                        }
                }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            if (isDebug) {
                Log.i(
                    "LoggingService",
                    "Disconnected!"
                )
            }
            // Back to a no-op so later logs are dropped rather than sent to a disconnected
            // service.
            logger = { _, _, _, _ -> }
        }
    }

    companion object {
        val isDebug: Boolean get() = BuildConfig.IS_DEBUG
        val isStaging: Boolean get() = BuildConfig.IS_STAGING
        val version: String get() = "1.1.8"

        var isInitialized = false
        var merchantKey = ""
        var merchantAppId = ""

        // Logs are discarded while no logging service is bound
        var logger: (String, Exception, String?, String?) -> Unit = { _, _, _, _ -> }
    }
}
