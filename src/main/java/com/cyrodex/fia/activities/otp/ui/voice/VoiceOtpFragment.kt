/*
 * Voice screen: it keeps the base start, so the user types the otp into the boxes, which validate
 * once filled. Through createViewModelLazy, the otp view model is built on activityOwner and the
 * error view model on fragmentOwner.
 */
package com.cyrodex.fia.activities.otp.ui.voice

import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModelStoreOwner
import com.cyrodex.fia.activities.otp.ui.OtpScreenFragment
import com.cyrodex.fia.activities.otp.view_models.OtpErrorViewModel
import com.cyrodex.fia.activities.otp.view_models.OtpViewModel

class VoiceOtpFragment : OtpScreenFragment() {
    /**
     * Unlike fragmentOwner, this lazy calls requireActivity directly; the type argument makes it a
     * Lazy of ViewModelStoreOwner.
     */
    private val activityOwner = lazy<ViewModelStoreOwner>(LazyThreadSafetyMode.NONE) { requireActivity() }
    private val fragmentOwner = lazy(LazyThreadSafetyMode.NONE, VoiceOtpOwnerProducer(VoiceOtpFragmentProducer(this)))

    override val otpViewModel: OtpViewModel by createViewModelLazy(OtpViewModel::class,
        VoiceOtpStoreProducer(activityOwner), VoiceOtpExtrasProducer(null, activityOwner), VoiceOtpFactoryProducer(this, activityOwner))
    override val errorViewModel: OtpErrorViewModel by createViewModelLazy(OtpErrorViewModel::class,
        VoiceOtpStoreProducer(fragmentOwner), VoiceOtpExtrasProducer(null, fragmentOwner), VoiceOtpFactoryFallbackProducer(this, fragmentOwner))
}
