/*
 * Returns the fragment it was built with, unchanged, on every call.
 */
package com.cyrodex.fia.activities.otp.ui.sms

import androidx.fragment.app.Fragment

class SmsOtpFragmentProducer(private val fragment: Fragment) : kotlin.Function0<Fragment> {
    override fun invoke(): Fragment = fragment
}
