/*
 * Returns the fragment it was constructed with, unchanged, on every call.
 */
package com.cyrodex.fia.activities.otp.ui.voice

import androidx.fragment.app.Fragment

class VoiceOtpFragmentProducer(private val fragment: Fragment) : Function0<Fragment> {
  override operator fun invoke(): Fragment {
    return fragment 
  }
}
