/*
 * Calls the wrapped producer each time and returns its owner as is.
 */
package com.cyrodex.fia.activities.otp.ui.sms

import androidx.lifecycle.ViewModelStoreOwner

class SmsOtpOwnerProducer(
    private val ownerProducer: () -> ViewModelStoreOwner
) : kotlin.Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner = ownerProducer()
}
