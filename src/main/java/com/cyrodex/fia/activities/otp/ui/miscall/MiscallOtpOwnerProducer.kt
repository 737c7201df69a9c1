package com.cyrodex.fia.activities.otp.ui.miscall

import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.internal.Lambda

/**
 * Adapts an untyped producer; the cast throws ClassCastException if it yields anything but a
 * ViewModelStoreOwner.
 */
class MiscallOtpOwnerProducer(
    private val ownerProducer: Function0<*>,
) : Lambda<ViewModelStoreOwner>(0), Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner = ownerProducer() as ViewModelStoreOwner
}
