package com.cyrodex.fia.interfaces

import android.content.Context
import com.cyrodex.fia.exceptions.FIAException
import com.cyrodex.fia.objects.OtpMagicRedirect

/**
 * Magic Link flows take a context, a phone number, an initiate URL and redirect settings, and
 * answer through a callback.
 */
interface MagicLinkGateway {
    /**
     * Initiates a Magic Link verification for the given [phone] number.
     *
     * @param context The Android context.
     * @param phone The phone number to verify.
     * @param initiateUrl The URL used to start the verification process.
     * @param magicRedirect Redirect settings for the verification.
     * @param callback Invoked once the operation completes, with a [FIAException] when it failed.
     */
    fun initiateMagicLink(
        context: Context,
        phone: String,
        initiateUrl: String,
        magicRedirect: OtpMagicRedirect,
        callback: (FIAException?) -> Unit
    )

    /**
     * Initiates a Magic Link verification for the given [phone] number and passes
     * the result to [callback].
     *
     * @param context The Android context.
     * @param phone The phone number to verify.
     * @param initiateUrl The URL used to start the verification process.
     * @param magicRedirect Redirect settings for the verification.
     * @param callback Invoked once the operation completes with the result and an optional [FIAException].
     */
    fun initiateMagicLinkWithResult(
        context: Context,
        phone: String,
        initiateUrl: String,
        magicRedirect: OtpMagicRedirect,
        callback: (merchantId: String, token: String, FIAException?) -> Unit
    )
}
