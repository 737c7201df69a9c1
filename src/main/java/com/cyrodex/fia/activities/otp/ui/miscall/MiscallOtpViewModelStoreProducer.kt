/*
 * Returns the ViewModelStore of the lazily resolved owner, which is looked up on the first call
 * and reused afterwards.
 */
package com.cyrodex.fia.activities.otp.ui.miscall

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class MiscallOtpViewModelStoreProducer(
    private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        val owner = ownerDelegate.value
        return owner.viewModelStore
    }
}
