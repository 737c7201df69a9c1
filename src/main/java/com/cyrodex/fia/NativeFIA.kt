/*
 * Wires the SDK to the Keypaz verifier from ServiceLocator and to LoggingService. initialize gives
 * the verifier its credentials, then the default feature wrapper, then binds LoggingService.
 * LoggingConnection points FIAImpl.errorHandler at the service's saveLog while bound and resets it
 * to a no-op on disconnect. getKeypaz and setAdditionalSettings both go through the verifier's
 * keypaz.
 */
package com.cyrodex.fia

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log

import com.cyrodex.fia.externals.ServiceLocator
import com.cyrodex.fia.services.LoggingService
import com.keypaz.device_intelligence_android.KeypazSettings
import com.keypaz.device_intelligence_android.interfaces.Keypaz

internal object NativeFIA {

    fun initialize(context: Context, merchantKey: String, merchantAppId: String, defaultFeatureWrapper: (KeypazSettings) -> KeypazSettings) {
        ServiceLocator.getKeypazVerifier().initialize(context, merchantKey, merchantAppId)
        ServiceLocator.getKeypazVerifier().configureFeatures(defaultFeatureWrapper)
        Intent(context, LoggingService::class.java)
            .also {
                // Binding on the application context ties the connection to the application rather
                // than to the caller's context, and BIND_AUTO_CREATE starts the service if it is
                // not already running.
                context.applicationContext.bindService(
                    it, LoggingConnection(), Context.BIND_AUTO_CREATE)
            }
    }

    fun setFeatures(block: (KeypazSettings) -> KeypazSettings) =
        ServiceLocator.getKeypazVerifier().configureFeatures(block)

    fun getKeypaz(): Keypaz = ServiceLocator.getKeypazVerifier().keypaz

    fun setAdditionalSettings(settings: String) = getKeypaz().setAdditionalSettings(settings)

    /**
     * Instantiated only inside this module; each initialize call that reaches NativeFIA binds a
     * fresh one.
     */
    class LoggingConnection internal constructor() : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            if (FIAImpl.isDebug()) {
                Log.i(
                    "LoggingService",
                    "Connected!"
                )
            }

            (service as? LoggingService.LocalBinder)
                ?.run {
                    (getService())
                        .also {
                            // From here on, errors reported through FIAImpl.errorHandler are
                            // passed to saveLog, and pending logs begin uploading.
                            FIAImpl.errorHandler = it::saveLog
                            it.startUpload()
                        }
                }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            if (FIAImpl.isDebug()) {
                Log.i(
                    "LoggingService",
                    "Disconnected!"
                )
            }
            // An inline no-op replaces saveLog so that errors are not sent to a service that is no
            // longer bound.
            FIAImpl.errorHandler = { _, _, _, _ -> }
        }
    }
}
