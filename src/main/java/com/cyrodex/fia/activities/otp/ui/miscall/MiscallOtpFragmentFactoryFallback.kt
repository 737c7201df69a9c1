/*
 * Picks the ViewModelProvider.Factory: the lazily resolved owner's default factory when the owner
 * exposes one, otherwise the fragment's own default factory.
 */
package com.cyrodex.fia.activities.otp.ui.miscall

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class MiscallOtpFragmentFactoryFallback(
    private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        val owner = ownerDelegate.value
        return if (owner is HasDefaultViewModelProviderFactory) {
            owner.defaultViewModelProviderFactory ?: fragment.defaultViewModelProviderFactory
        } else {
            // Owners without default-factory support, such as a bare ViewModelStoreOwner, get the
            // fragment's factory instead.
            fragment.defaultViewModelProviderFactory
        }
    }
}
