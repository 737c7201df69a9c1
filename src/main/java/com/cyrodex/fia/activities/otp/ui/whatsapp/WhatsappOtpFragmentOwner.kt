/*
 * Wraps a fragment as a no-argument function returning that same fragment.
 */
package com.cyrodex.fia.activities.otp.ui.whatsapp

import androidx.fragment.app.Fragment

internal class WhatsappOtpFragmentOwner(private val fragment: Fragment) : Function0<Fragment> {
    override fun invoke(): Fragment = fragment
}
