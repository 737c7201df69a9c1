/*
 * Returns the fragment it was built with, for use as an owner producer.
 */
package com.cyrodex.fia.activities.otp.ui.miscall

import androidx.fragment.app.Fragment

class MiscallOtpFragmentSelfProducer(
    private val fragment: Fragment,
) : Function0<Fragment> {
    override fun invoke(): Fragment = fragment
}
