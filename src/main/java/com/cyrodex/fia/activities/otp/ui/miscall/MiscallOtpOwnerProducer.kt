/*
 * Invokes the wrapped producer and casts its result; a result that is not a store owner throws
 * ClassCastException.
 */
package com.cyrodex.fia.activities.otp.ui.miscall

import androidx.lifecycle.ViewModelStoreOwner

class MiscallOtpOwnerProducer(
    private val ownerProducer: Function0<*>,
) : Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner = ownerProducer() as ViewModelStoreOwner
}
