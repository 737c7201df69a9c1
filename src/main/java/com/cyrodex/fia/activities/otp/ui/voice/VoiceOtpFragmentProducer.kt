package com.cyrodex.fia.activities.otp.ui.voice

import androidx.fragment.app.Fragment
import kotlin.jvm.internal.Lambda

/**
 * Supplies the fragment itself as the owner when no other owner is given.
 */
class VoiceOtpFragmentProducer(private val fragment: Fragment) : Lambda<Fragment>(0), Function0<Fragment> {
  override operator fun invoke(): Fragment {
    return fragment 
  }
}
