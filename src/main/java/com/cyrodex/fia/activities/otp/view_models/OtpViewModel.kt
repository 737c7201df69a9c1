/*
 * Runs an OTP flow through the FIA instance and publishes its state as live data. requestOtp or
 * checkGateway starts one of four named requests and stores the phone and the resulting promise.
 * pickGateway turns a gateway promise into an OTP promise, which the validate and launch methods
 * then use. Failures reach callers as messages through onFailed.
 */
package com.cyrodex.fia.activities.otp.view_models

import android.app.Activity
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.cyrodex.fia.FIAFactory
import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.interfaces.FIA
import com.cyrodex.fia.objects.OtpGatewayPromise
import com.cyrodex.fia.objects.OtpMagicRedirect
import com.cyrodex.fia.objects.OtpPromise

internal class OtpViewModel : ViewModel() {
    private val fia: FIA = FIAFactory.getInstance()

    val otpPromise: MutableLiveData<OtpPromise> by lazy { MutableLiveData() }
    val gatewayPromise: MutableLiveData<OtpGatewayPromise> by lazy { MutableLiveData() }

    val phoneNumber: MutableLiveData<String> by lazy { MutableLiveData() }
    val isOtpValidated: MutableLiveData<Boolean> by lazy { MutableLiveData() }
    val zeroTapOtp: MutableLiveData<String> by lazy { MutableLiveData() }

    /**
     * Every magic OTP and magic link launch uses this fixed MANUAL redirect.
     */
    private val magicRedirect = OtpMagicRedirect.MANUAL

    fun requestOtp(
        activity: Activity,
        phone: String,
        function: String,
        additionalInfo: Map<String, String>?,
        onFailed: (String?) -> Unit
    ) {
        // Any throwable from starting the request is caught, logged when logging is enabled, and
        // reported through onFailed.
        try {
            // All four branches share this callback. A promise with an exception reports its
            // message; otherwise the phone is published first, then the promise.
            fun handle(promise: OtpPromise) {
                if (promise.hasException) {
                    onFailed(promise.exception.message)
                } else {
                    phoneNumber.value = phone
                    otpPromise.value = promise
                }
            }

            // Only these four exact strings start a request. Any other value, for example "Login",
            // matches nothing, so neither callback runs.
            when (function) {
                "register" -> fia.otp(activity).register(phone, additionalInfo, ::handle)

                "login" -> fia.otp(activity).login(phone, additionalInfo, ::handle)

                "forget password" -> fia.otp(activity).forgetPassword(
                    phone,
                    additionalInfo,
                    ::handle
                )

                "transaction" -> fia.otp(activity).transaction(phone, additionalInfo, ::handle)
            }
        } catch (E: Throwable) {
            if (FIAImpl.isDebug()) {
                Log.e(E.javaClass.name, E.message ?: E.toString())
            }
            onFailed(E.message)
        }
    }

    /**
     * Same flow as requestOtp but through otpManual, yielding a gateway promise that pickGateway
     * later consumes.
     */
    fun checkGateway(
        activity: Activity,
        phone: String,
        function: String,
        additionalInfo: Map<String, String>?,
        onFailed: (String?) -> Unit
    ) {
        try {
            fun handle(promise: OtpGatewayPromise) {
                if (promise.hasException) {
                    onFailed(promise.getException().message)
                } else {
                    phoneNumber.value = phone
                    gatewayPromise.value = promise
                }
            }

            // As in requestOtp, an unmatched function string starts nothing and calls no callback.
            when (function) {
                "register" ->
                    fia.otpManual(activity).register(phone, additionalInfo, ::handle)

                "login" ->
                    fia.otpManual(activity).login(phone, additionalInfo, ::handle)

                "forget password" ->
                    fia.otpManual(activity).forgetPassword(phone, additionalInfo, ::handle)

                "transaction" ->
                    fia.otpManual(activity).transaction(phone, additionalInfo, ::handle)
            }
        } catch (E: Throwable) {
            if (FIAImpl.isDebug()) {
                Log.e(E.javaClass.name, E.message ?: E.toString())
            }
            onFailed(E.message)
        }
    }

    /**
     * Requires a gateway promise stored by a successful checkGateway, or the non-null assertion
     * throws before pick runs. The picked promise replaces otpPromise.
     */
    fun pickGateway(number: Int, onFailed: (String?) -> Unit) {
        gatewayPromise.value!!.pick(number) { promise ->
            if (promise.hasException) {
                onFailed(promise.exception.message)
            } else {
                otpPromise.value = promise
            }
        }
    }

    fun listenToWhatsappZeroTap() {
        // Does nothing when no OTP promise is stored. The first callback is empty, and each
        // received code is posted to zeroTapOtp.
        otpPromise.value?.listenToWhatsappZeroTap({}, {
            zeroTapOtp.value = it
        })
    }

    /**
     * Assumes otpPromise is set. A failure passes the throwable's message to onFailed, and success
     * sets isOtpValidated to true.
     */
    fun validateOtp(otp: String, onFailed: (String?) -> Unit) {
        otpPromise.value!!.validate(otp, { onFailed(it.message) }) {
            isOtpValidated.value = true
        }
    }

    /**
     * Handles outcomes the same way as validateOtp, but calls validateHE, which is passed no code.
     */
    fun validateUrl(onFailed: (String?) -> Unit) {
        otpPromise.value!!.validateHE({ onFailed(it.message) }) {
            isOtpValidated.value = true
        }
    }

    fun launchWhatsappForMagicOtp(
        onFailed: (String?) -> Unit,
        onDone: () -> Unit
    ) {
        // Passes onDone through unchanged and wraps failures so only their messages reach
        // onFailed. otpPromise must already be set.
        otpPromise.value!!.launchWhatsappForMagicOtp(magicRedirect, { onFailed(it.message) }, onDone)
    }

    fun launchWhatsappForMagicLink(
        onFailed: (String?) -> Unit,
        onValidated: () -> Unit
    ) {
        // Unlike validateUrl, success goes to the caller's onValidated, not to isOtpValidated.
        otpPromise.value!!.launchWhatsappForMagicLink(
            magicRedirect,
            { onFailed(it.message) },
            onValidated
        )
    }
}
