/*
 * Magic-link screen: it shares the otp view model with the activity, keeps its errors in a view
 * model of its own, and replaces the base start, so no OTP boxes are shown; a launch failure goes
 * to showError and success returns to the app with the transaction id.
 */
package com.cyrodex.fia.activities.otp.ui.magic

import androidx.fragment.app.viewModels
import com.cyrodex.fia.activities.otp.navigateBackToApp
import com.cyrodex.fia.activities.otp.ui.OtpScreenFragment
import com.cyrodex.fia.activities.otp.view_models.OtpErrorViewModel
import com.cyrodex.fia.activities.otp.view_models.OtpViewModel

class MagicLinkFragment : OtpScreenFragment() {
    override val otpViewModel: OtpViewModel by viewModels({ requireActivity() })
    override val errorViewModel: OtpErrorViewModel by viewModels()

    // Whatsapp opens; the link it sends back is validated, with no boxes to fill.
    override fun start() {
        otpViewModel.launchWhatsappForMagicLink(::showError) {
            navigateBackToApp(otpViewModel.otpPromise.value!!.transactionId)
        }
    }
}
