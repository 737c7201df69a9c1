package com.cyrodex.fia.activities.otp.ui.miscall

import androidx.fragment.app.Fragment
import kotlin.jvm.internal.Lambda

/**
 * Returns the fragment itself, so the fragment acts as its own ViewModelStoreOwner.
 */
class MiscallOtpFragmentSelfProducer(
    private val fragment: Fragment,
) : Lambda<Fragment>(0), Function0<Fragment> {
    override fun invoke(): Fragment = fragment
}
