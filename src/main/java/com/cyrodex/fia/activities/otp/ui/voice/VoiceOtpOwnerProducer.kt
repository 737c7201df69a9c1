package com.cyrodex.fia.activities.otp.ui.voice

import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.internal.Lambda

class VoiceOtpOwnerProducer(private val ownerProducer: Function0<Any>) : Lambda<ViewModelStoreOwner>(0), Function0<ViewModelStoreOwner> {
  override operator fun invoke(): ViewModelStoreOwner {
    // The cast throws ClassCastException if the producer returns something that is not a
    // ViewModelStoreOwner.
    return ownerProducer.invoke() as ViewModelStoreOwner 
  }
}
