/*
 * Implements PhoneVerificationService in two ways. The network calls return at once: each starts a
 * new thread that blocks in runBlocking on a lambda object, which is given this client, the
 * params, the phone and the callback. The WhatsApp launches run on the caller's thread. They start
 * an ACTION_VIEW intent for the initiate URL, limited to com.whatsapp, only if some activity
 * resolves it. Failures go through FIAImpl.errorHandler and toFiaExceptionOf to the callback. The
 * magic-link launch then waits for a local broadcast through the MagicLinkReceiver held in
 * magicLinkReceiver.
 */
package com.cyrodex.fia.externals

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.R
import com.cyrodex.fia.constants.ApiEndpoint
import com.cyrodex.fia.data_objects.RequestOtpParams
import com.cyrodex.fia.data_objects.RequestOtpResponse
import com.cyrodex.fia.data_objects.BaseResponse
import com.cyrodex.fia.data_objects.ValidateMagicLinkParams
import com.cyrodex.fia.data_objects.ValidateOtpParams
import com.cyrodex.fia.exceptions.BadConnectionException
import com.cyrodex.fia.exceptions.BadResponseException
import com.cyrodex.fia.exceptions.FIAException
import com.cyrodex.fia.exceptions.UnknownFIAException
import com.cyrodex.fia.exceptions.VerificationFailedException
import com.cyrodex.fia.interfaces.PhoneVerificationService
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import java.net.UnknownHostException

internal class PhoneVerificationClient : PhoneVerificationService {
    /**
     * Taken from ServiceLocator once, when the client is built.
     */
    internal val jsonUtils = ServiceLocator.getJsonUtils()
    internal val remoteApi = ServiceLocator.getRemoteApi()
    internal val cipher = ServiceLocator.getCipher()
    /**
     * The receiver from the latest magic-link launch. It is unregistered before the next one
     * registers, so this client has at most one registered at a time.
     */
    private var magicLinkReceiver: MagicLinkReceiver? = null

    private fun runBlockingCoroutine(coroutine: suspend () -> Unit) {
        runBlocking {
            coroutine()
        }
    }

    /**
     * A fresh thread per call, so the caller returns at once; runBlocking keeps that thread busy
     * until the lambda finishes.
     */
    private fun launchCoroutine(coroutine: suspend () -> Unit) {
        val thread = Thread {
            runBlockingCoroutine(coroutine)
        }
        thread.start()
    }

    /**
     * Branches are tried in order: UnknownHostException becomes BadConnectionException,
     * BadResponseException becomes UnknownFIAException with its message, any other FIAException is
     * returned unchanged, and anything else is wrapped in UnknownFIAException. The stack trace is
     * logged only in debug.
     */
    internal fun toFiaExceptionOf(e: Exception): FIAException {
        if (FIAImpl.isDebug()) {
            Log.e("FIA EXTERNAL ERROR", e.stackTraceToString())
        }
        return when (e) {
            is UnknownHostException -> BadConnectionException(
                e.message
            )
            is BadResponseException -> UnknownFIAException(e.message)
            is FIAException -> e
            else -> UnknownFIAException(e.message)
        }
    }

    override fun requestOtp(
        phone: String,
        params: RequestOtpParams,
        callback: (message: RequestOtpResponse?, error: FIAException?) -> Unit
    ) {
        launchCoroutine { RequestOtpLambda(this, params, phone, callback)() }
    }

    override fun checkGateway(
        phone: String,
        params: RequestOtpParams,
        callback: (message: RequestOtpResponse?, error: FIAException?) -> Unit
    ) {
        // Same lambda as requestOtp, with ApiEndpoint.GATEWAYS passed as the endpoint argument
        // that requestOtp leaves out.
        launchCoroutine { RequestOtpLambda(this, params, phone, callback, ApiEndpoint.GATEWAYS)() }
    }

    override fun validateOtp(
        phone: String,
        params: ValidateOtpParams,
        callback: (message: BaseResponse?, error: FIAException?) -> Unit
    ) {
        launchCoroutine { ValidateOtpLambda(this, params, phone, callback)() }
    }

    override fun verifyNetworkAccess(
        phone: String,
        networkVerificationUrl: String,
        callback: (error: FIAException?) -> Unit
    ) {
        launchCoroutine { ValidateHeLambda(this, networkVerificationUrl, phone, callback)() }
    }

    override fun initiateNetworkVerification(
        context: Context,
        phone: String,
        initiateUrl: String,
        callback: (error: FIAException?) -> Unit
    ) {
        // Encoded before the try, so errorHandler and the debug log get it on either path.
        val encodedParams = jsonUtils.json.encodeToString(mapOf("initiate_url" to initiateUrl))
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(initiateUrl)
            intent.setPackage("com.whatsapp")
            val manager: PackageManager = context.packageManager
            val info = manager.queryIntentActivities(intent, 0)
            // An empty match list means no WhatsApp activity can open the URL; the throw lands in
            // the catch below.
            if (info.isEmpty()) {
                throw VerificationFailedException("Whatsapp not installed.")
            }
            context.startActivity(intent)
            // Success here means only that WhatsApp was opened.
            callback(null)
        } catch (e: Exception) {
            FIAImpl.errorHandler(phone, e, encodedParams, null)
            callback(toFiaExceptionOf(e))
        }

        if(FIAImpl.isDebug()) {
            Log.i("Launch WA MOTP Params", encodedParams)
        }
    }

    class MagicLinkReceiver(
        private val callback: (merchantId: String, token: String, error: FIAException?) -> Unit,
        private val context: Context
    ) : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context?, intent: Intent?) {
            intent?.getStringExtra("data")?.let {
                val intentData = Uri.parse(it)
                val merchantId = intentData.getQueryParameter("merchant_id") ?: ""
                val token = intentData.getQueryParameter("token") ?: ""
                callback(merchantId, token, null)
            }
            LocalBroadcastManager.getInstance(context.applicationContext)
                .unregisterReceiver(this)
        }
    }

    override fun initiateNetworkVerificationWithResult(
        context: Context,
        phone: String,
        initiateUrl: String,
        callback: (merchantId: String, token: String, error: FIAException?) -> Unit
    ) {
        val encodedParams = jsonUtils.json.encodeToString(mapOf("initiate_url" to initiateUrl))
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(initiateUrl)
            intent.setPackage("com.whatsapp")
            val manager: PackageManager = context.packageManager
            val info = manager.queryIntentActivities(intent, 0)
            if (info.isEmpty()) {
                throw VerificationFailedException("Whatsapp not installed.")
            }
            // On success the callback is not called here; it waits for the broadcast.
            context.startActivity(intent)
            // The receiver is registered only after WhatsApp starts. It replaces the previous
            // call's receiver, and stays registered until a matching broadcast arrives.
            magicLinkReceiver?.let {
                LocalBroadcastManager.getInstance(context.applicationContext).unregisterReceiver(it)
            }
            LocalBroadcastManager.getInstance(context.applicationContext)
                .registerReceiver(
                    MagicLinkReceiver(callback, context).also { magicLinkReceiver = it },
                    IntentFilter(context.getString(R.string.magic_link_receiver_action))
                )
        } catch (e: Exception) {
            FIAImpl.errorHandler(phone, e, encodedParams, null)
            // A failure reports an empty merchant id and token along with the error.
            callback("", "", toFiaExceptionOf(e))
        }

        if(FIAImpl.isDebug()) {
            Log.i("Launch WA MLink Params", encodedParams)
        }
    }

    override fun validateMagicLink(
        phone: String,
        params: ValidateMagicLinkParams,
        callback: (error: FIAException?) -> Unit
    ) {
        launchCoroutine { MagicLinkValidationLambda(this, params, phone, callback)() }
    }
}
