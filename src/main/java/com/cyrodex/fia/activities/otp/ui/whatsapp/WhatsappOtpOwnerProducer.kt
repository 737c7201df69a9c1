/*
 * Passes each call straight to the wrapped owner producer and returns whatever owner it gives.
 */
package com.cyrodex.fia.activities.otp.ui.whatsapp

import androidx.lifecycle.ViewModelStoreOwner

internal class WhatsappOtpOwnerProducer(private val ownerProducer: Function0<ViewModelStoreOwner>) :
    Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner = ownerProducer.invoke()
}
