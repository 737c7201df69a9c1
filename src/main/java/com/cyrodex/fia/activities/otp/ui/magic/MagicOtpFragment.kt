package com.cyrodex.fia.activities.otp.ui.magic

import androidx.fragment.app.viewModels
import com.cyrodex.fia.activities.otp.ui.OtpScreenFragment
import com.cyrodex.fia.activities.otp.view_models.OtpErrorViewModel
import com.cyrodex.fia.activities.otp.view_models.OtpViewModel

class MagicOtpFragment : OtpScreenFragment() {
    override val otpViewModel: OtpViewModel by viewModels({ requireActivity() })
    override val errorViewModel: OtpErrorViewModel by viewModels()

    // Whatsapp opens for the user to send the magic otp; the otp then comes back to be typed.
    override fun start() {
        // The boxes appear only after the WhatsApp step succeeds; a failure shows the error dialog
        // instead.
        otpViewModel.launchWhatsappForMagicOtp(::showError) { showInput() }
    }
}
