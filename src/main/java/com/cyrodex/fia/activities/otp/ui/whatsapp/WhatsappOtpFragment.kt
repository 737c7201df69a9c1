/*
 * WhatsApp screen: after the base start shows the boxes, it watches zeroTapOtp and starts the
 * zero-tap listener. Any non-null code is passed to fill, which validates once the boxes are full.
 * The otp view model is built on activityOwner and the error view model on fragmentOwner.
 */
package com.cyrodex.fia.activities.otp.ui.whatsapp

import androidx.fragment.app.createViewModelLazy
import com.cyrodex.fia.activities.otp.ui.OtpScreenFragment
import com.cyrodex.fia.activities.otp.view_models.OtpErrorViewModel
import com.cyrodex.fia.activities.otp.view_models.OtpViewModel

class WhatsappOtpFragment : OtpScreenFragment() {
    private val activityOwner = lazy(LazyThreadSafetyMode.NONE, WhatsappOtpOwnerProducer { requireActivity() })
    private val fragmentOwner = lazy(LazyThreadSafetyMode.NONE, WhatsappOtpOwnerProducer(WhatsappOtpFragmentOwner(this)))

    override val otpViewModel: OtpViewModel by createViewModelLazy(OtpViewModel::class,
        WhatsappOtpViewModelStore(activityOwner), WhatsappOtpViewModelExtras(null, activityOwner), WhatsappOtpViewModelFactory(this, activityOwner))
    override val errorViewModel: OtpErrorViewModel by createViewModelLazy(OtpErrorViewModel::class,
        WhatsappOtpViewModelStore(fragmentOwner), WhatsappOtpViewModelExtrasFallback(null, fragmentOwner), WhatsappOtpViewModelFactoryFallback(this, fragmentOwner))

    // A zero-tap code from Whatsapp fills the boxes; without one, the otp is typed.
    override fun start() {
        super.start()
        // This observer is set up before listenToWhatsappZeroTap is called. viewLifecycleOwner
        // exists here because start runs from onViewCreated, and the observer stops with the view.
        otpViewModel.zeroTapOtp.observe(viewLifecycleOwner) { if (it != null) fill(it) }
        otpViewModel.listenToWhatsappZeroTap()
    }
}
