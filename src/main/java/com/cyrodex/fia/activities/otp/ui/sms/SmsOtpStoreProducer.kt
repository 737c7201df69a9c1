/*
 * Gives the view model store of the lazily resolved owner.
 */
package com.cyrodex.fia.activities.otp.ui.sms

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class SmsOtpStoreProducer(
    private val ownerDelegate: kotlin.Lazy<ViewModelStoreOwner>
) : kotlin.Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        // Forcing the lazy value here resolves the owner on the first call.
        val owner = ownerDelegate.value
        return owner.viewModelStore
    }
}
