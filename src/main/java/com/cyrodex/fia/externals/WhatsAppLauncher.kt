/*
 * Opens a verification URL in WhatsApp or WhatsApp Business, choosing the app from the
 * OtpMagicRedirect mode and from which packages can handle the URL, and reports failures as
 * library exceptions. initiateMagicLink reports success once the activity starts.
 * initiateMagicLinkWithResult also registers a local broadcast receiver that reads merchant_id and
 * token from a "data" URI, passes them to the stored callback and then unregisters. Only one
 * pending callback and context are held, so each new call replaces the previous one.
 */
package com.cyrodex.fia.externals

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Parcelable
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.R
import com.cyrodex.fia.exceptions.BadConnectionException
import com.cyrodex.fia.exceptions.BadResponseException
import com.cyrodex.fia.exceptions.FIAException
import com.cyrodex.fia.exceptions.UnknownFIAException
import com.cyrodex.fia.exceptions.VerificationFailedException
import com.cyrodex.fia.interfaces.MagicLinkGateway
import com.cyrodex.fia.objects.OtpMagicRedirect
import java.net.UnknownHostException

internal class WhatsAppLauncher: MagicLinkGateway {

    /**
     * Both fields are set before the receiver is registered, because onReceive dereferences them
     * with !!.
     */
    private var callback: ((String, String, FIAException?) -> Unit)? = null
    private var appContext: Context? = null

    /**
     * Missing query parameters arrive as "" with a null error. A broadcast without "data" is
     * ignored but still unregisters the receiver, so only the first broadcast counts.
     */
    private var receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.getStringExtra("data")?.let {
                val uri = Uri.parse(it)
                val merchantId = uri.getQueryParameter("merchant_id") ?: ""
                val token = uri.getQueryParameter("token") ?: ""
                callback!!.invoke(merchantId, token, null)
            }

            LocalBroadcastManager.getInstance(appContext!!)
                .unregisterReceiver(this)
        }

    }

    private fun buildIntent(
        context: Context,
        initiateUrl: String,
        magicRedirect: OtpMagicRedirect
    ): Intent {

        val WA = "com.whatsapp"
        val WA_BUSINESS = "com.whatsapp.w4b"

        val uri = Uri.parse(initiateUrl)

        // NORMAL and BUSINESS each require their own app, AUTO prefers the regular app, and MANUAL
        // shows a chooser when both exist. Every miss throws, and the caller's catch handles it.
        return when (magicRedirect) {
            OtpMagicRedirect.WHATSAPP_NORMAL -> when {
                isAppInstalled(context, uri, WA) -> buildViewIntent(uri, WA)

                else -> throw VerificationFailedException("WhatsApp is not installed.")
            }

            OtpMagicRedirect.WHATSAPP_BUSINESS -> when {
                isAppInstalled(context, uri, WA_BUSINESS) -> buildViewIntent(uri, WA_BUSINESS)

                else -> throw VerificationFailedException("WhatsApp Business is not installed.")
            }

            OtpMagicRedirect.AUTO -> when {
                isAppInstalled(context, uri, WA) -> buildViewIntent(uri, WA)

                isAppInstalled(context, uri, WA_BUSINESS) -> buildViewIntent(uri, WA_BUSINESS)

                else -> throw VerificationFailedException("WhatsApp is not installed.")
            }

            OtpMagicRedirect.MANUAL -> run {
                val WAInstalled = isAppInstalled(context, uri, WA)
                val WABusinessInstalled = isAppInstalled(context, uri, WA_BUSINESS)

                when {
                    WAInstalled && WABusinessInstalled -> {
                        val chooser = Intent.createChooser(
                            buildViewIntent(uri, WA),
                            context.getString(R.string.magic_redirect_choose_title)
                        )
                        val extraIntent = buildViewIntent(uri, WA_BUSINESS)
                        // Adds Business as an initial intent so the chooser lists both apps.
                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(extraIntent))
                        chooser
                    }

                    WAInstalled -> {
                        buildViewIntent(uri, WA)
                    }

                    WABusinessInstalled -> {
                        buildViewIntent(uri, WA_BUSINESS)
                    }

                    else -> throw VerificationFailedException("WhatsApp is not installed.")
                }
            }
        }
    }

    /**
     * In debug builds the stack trace is logged first. BadResponseException is rewrapped as
     * UnknownFIAException with the same message, and other library errors pass through unchanged,
     * such as VerificationFailedException from buildIntent.
     */
    private fun Exception.toFiaException(): FIAException {

        if (FIAImpl.isDebug()) Log.e("FIA EXTERNAL ERROR", stackTraceToString())

        return when (this) {
            is UnknownHostException -> BadConnectionException(message)
            is BadResponseException -> UnknownFIAException(message)
            is FIAException -> this
            else -> UnknownFIAException(message)
        }
    }

    private fun buildViewIntent(uri: Uri, packageName: String): Intent {
        return Intent(Intent.ACTION_VIEW, uri).setPackage(packageName)
    }

    /**
     * Counts an app as installed only when one of its activities resolves a VIEW intent for this
     * exact URI.
     */
    private fun isAppInstalled(
        context: Context,
        uri: Uri,
        packageName: String
    ): Boolean = context.packageManager.queryIntentActivities(
        buildViewIntent(uri, packageName), 0
    ).isNotEmpty()

    override fun initiateMagicLink(
        context: Context,
        phone: String,
        initiateUrl: String,
        magicRedirect: OtpMagicRedirect,
        callback: (FIAException?) -> Unit
    ) {
        try {
            context.startActivity(buildIntent(context, initiateUrl, magicRedirect))
            // A null error means only that the activity started, not that verification finished.
            callback(null)
        } catch (e: Exception) {
            FIAImpl.errorHandler(
                phone,
                e,
                initiateUrl,
                null
            )
            callback(e.toFiaException())
        }

        if (FIAImpl.isDebug()) Log.i("Launch WA MOTP Params", initiateUrl)
    }

    override fun initiateMagicLinkWithResult(
        context: Context,
        phone: String,
        initiateUrl: String,
        magicRedirect: OtpMagicRedirect,
        callback: (otpId: String, token: String, FIAException?) -> Unit
    ) {
        try {
            context.startActivity(buildIntent(context, initiateUrl, magicRedirect))

            // Removes any earlier registration so repeated calls never leave duplicate receivers.
            LocalBroadcastManager.getInstance(context.applicationContext)
                .unregisterReceiver(receiver)

            this.appContext = context.applicationContext

            this.callback = callback

            // The action comes from a string resource and must match the action the sender
            // broadcasts.
            val filter = IntentFilter(context.getString(R.string.magic_link_receiver_action))

            LocalBroadcastManager.getInstance(context.applicationContext)
                .registerReceiver(receiver, filter)
        } catch (e: Exception) {
            FIAImpl.errorHandler(
                phone,
                e,
                initiateUrl,
                null
            )
            // On failure the callback gets empty IDs together with the mapped error.
            callback("", "", e.toFiaException())
        }

        if (FIAImpl.isDebug()) Log.i("Launch WA MLink Params", initiateUrl)
    }
}
