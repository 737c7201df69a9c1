/*
 * Yields the ViewModelStore of the lazily held owner, so the first call forces that owner to
 * resolve.
 */
package com.cyrodex.fia.activities.otp.ui.voice

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy

class VoiceOtpStoreProducer(private val ownerDelegate: Lazy<ViewModelStoreOwner>) : Function0<ViewModelStore> {
  override operator fun invoke(): ViewModelStore {
    return ownerDelegate.value.viewModelStore
  }
}
