/*
 * Adapts an untyped producer into a ViewModelStoreOwner producer; any other result type throws
 * ClassCastException.
 */
package com.cyrodex.fia.activities.otp.ui.voice

import androidx.lifecycle.ViewModelStoreOwner

class VoiceOtpOwnerProducer(private val ownerProducer: Function0<Any>) : Function0<ViewModelStoreOwner> {
  override operator fun invoke(): ViewModelStoreOwner {
    return ownerProducer.invoke() as ViewModelStoreOwner 
  }
}
