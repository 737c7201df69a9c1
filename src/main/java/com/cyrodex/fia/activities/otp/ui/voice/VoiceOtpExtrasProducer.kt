/*
 * Supplies CreationExtras for a view model request, resolving the lazy owner only when the
 * optional producer is absent or returns null.
 */
package com.cyrodex.fia.activities.otp.ui.voice

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.Lazy

// Prefers the producer's extras; otherwise the owner's defaults, or empty extras.
class VoiceOtpExtrasProducer(private val extrasProducer: Function0<Any?>?, private val ownerDelegate: Lazy<ViewModelStoreOwner>) : Function0<CreationExtras> {
  override operator fun invoke(): CreationExtras {
    if (extrasProducer != null) {
      // The cast accepts null, so a null result falls through to the owner; a non-null value of
      // another type throws ClassCastException.
      val extras = extrasProducer.invoke() as CreationExtras?
      if (extras != null) {
        return extras
      }
    }
    val owner = ownerDelegate.value
    if (owner is HasDefaultViewModelProviderFactory) {
      return owner.defaultViewModelCreationExtras
    } else {
      return CreationExtras.Empty
    }
  }
}
