/*
 * Holds the outcome of a gateway request: on success the phone, activity id, transaction id,
 * blocked and authenticated flags, and the offered OTP gateways; on failure only an FIAException,
 * with empty defaults for everything else. Callers should check hasException and isAuthenticated,
 * then call pick with one of the gateway numbers. pick rejects failed or already authenticated
 * states and unknown numbers by calling the callback at once on the caller's thread. Otherwise it
 * resets ZeroTapOtpBus, sends a WhatsApp handshake through the context, and runs PickOtpLambda on
 * a new thread with a main-looper Handler.
 */
package com.cyrodex.fia.objects

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cyrodex.fia.exceptions.FIAException
import com.cyrodex.fia.exceptions.IllegalValidateException
import com.cyrodex.fia.exceptions.UnknownFIAException
import com.cyrodex.fia.zerotap.WhatsappZeroTap
import com.cyrodex.fia.zerotap.ZeroTapOtpBus
import kotlinx.coroutines.runBlocking

class OtpGatewayPromise {
    /**
     * Null only for instances built from an exception; pick casts it to Activity.
     */
    internal val context: Context?
    internal val phone: String
    internal val activityId: String
    internal val blocked: Boolean

    val transactionId: String
    private val authenticated: Boolean
    val gateways: List<OtpGateway>
    private val exception: FIAException?

    // Zero tap data
    internal var function = ""
    internal var additionalInfo = mapOf<String, String>()

    // Constructors
    private constructor(
            context: Context?,
            phone: String,
            keypazId: String,
            keypazIsBlocked: Boolean,
            trxId: String,
            authenticated: Boolean,
            gatewayList: List<OtpGateway>,
            err: FIAException?
    ) {
        this.context = context
        this.phone = phone
        activityId = keypazId
        blocked = keypazIsBlocked
        transactionId = trxId
        this.authenticated = authenticated
        gateways = gatewayList
        exception = err
    }

    /**
     * Pairs numbers and names by index over gatewayNumbers, e.g. [3, 7] with ["SMS", "WA"] gives
     * (3, "SMS") and (7, "WA"); fewer names than numbers throws, and extra names are ignored.
     */
    constructor(
            context: Context,
            phone: String,
            keypazId: String,
            keypazIsBlocked: Boolean,
            trxId: String,
            authenticated: Boolean,
            gatewayNumbers: IntArray,
            gatewayNames: Array<String>
    ) : this(
            context,
            phone,
            keypazId,
            keypazIsBlocked,
            trxId,
            authenticated,
            gatewayNumbers.indices.map { OtpGateway(gatewayNumbers[it], gatewayNames[it]) },
            null
    )

    /**
     * Failure instance whose gateway list is empty and whose flags are false, so pick always
     * answers with an error.
     */
    constructor(exception: FIAException) : this(
            null,
            "",
            "",
            false,
            "",
            false,
            listOf(),
            exception
    )

    val hasException: Boolean
        get() = exception != null

    /**
     * Never returns null: without a stored exception it builds a new UnknownFIAException, so use
     * hasException to tell the two cases apart.
     */
    fun getException(): FIAException {
        return exception ?: UnknownFIAException("No exception.")
    }

    fun isAuthenticated(): Boolean = authenticated

    fun isBlocked(): Boolean = blocked

    fun getActivityId(): String = activityId

    private fun launchOnThread(block: suspend () -> Unit) {
        // runBlocking on a fresh, untracked thread lets the suspend block finish without blocking
        // the caller.
        Thread { runBlocking { block() } }.start()
    }

    fun pick(number: Int, callback: (promise: OtpPromise) -> Unit) {
        // The exception check comes first; a failure instance also has authenticated false, so its
        // error message is always the first one.
        if (hasException) {
            callback(OtpPromise(
                    IllegalValidateException(
                            "Gateway request has failed. Check hasException before calling pick!"
                    )
            ))
            return
        } else if (authenticated) {
            callback(OtpPromise(
                    IllegalValidateException(
                            "User has already been authenticated. No gateway pick is needed!"
                    )
            ))
            return
        }

        // Linear scan in which the first gateway with a matching number wins.
        for (i in gateways) {
            if (i.number == number) {
                // Reset ZERO.TAP
                ZeroTapOtpBus.reset()
                // Send handshake to WA
                WhatsappZeroTap.sendHandshake(context as Activity)
                // Ready result handler
                val handler = Handler(Looper.getMainLooper())
                // Launch service; the result is posted to the handler thread
                launchOnThread {
                    PickOtpLambda(this@OtpGatewayPromise, number, handler, callback).execute()
                }

                // The early return keeps the not-found error from also reaching the callback.
                return
            }
        }
        // Reached only when no gateway matched; like the other errors, it is delivered
        // synchronously.
        callback(OtpPromise(IllegalValidateException(
            "Gateway number (" + number + ") is not in the available gateway list!"
        )))
    }
}
