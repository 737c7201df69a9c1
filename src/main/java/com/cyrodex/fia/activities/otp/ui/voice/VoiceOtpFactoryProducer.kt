/*
 * Returns a ViewModelProvider.Factory by resolving the lazy owner and using its default factory
 * when it has one.
 */
package com.cyrodex.fia.activities.otp.ui.voice

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy

// Uses the owner's default factory, falling back to the fragment's own.
class VoiceOtpFactoryProducer(private val fragment: Fragment, private val ownerDelegate: Lazy<ViewModelStoreOwner>) : Function0<ViewModelProvider.Factory> {
  override operator fun invoke(): ViewModelProvider.Factory {
    val owner = ownerDelegate.value
    if (owner is HasDefaultViewModelProviderFactory) {
      return owner.defaultViewModelProviderFactory
    } else {
      // This branch is taken when the owner lacks HasDefaultViewModelProviderFactory, so the
      // fragment's default factory applies instead.
      return fragment.defaultViewModelProviderFactory
    }
  }
}
