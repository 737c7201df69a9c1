package com.cyrodex.fia.activities.otp.ui.voice

import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModelStoreOwner
import com.cyrodex.fia.activities.otp.ui.OtpScreenFragment
import com.cyrodex.fia.activities.otp.view_models.OtpErrorViewModel
import com.cyrodex.fia.activities.otp.view_models.OtpViewModel

/**
 * The producers here are kotlin.jvm.functions.Function0, which Kotlin does not take as a
 * () -> T, so their invoke is passed.
 */
class VoiceOtpFragment : OtpScreenFragment() {
    private val activityOwner = lazy<ViewModelStoreOwner>(LazyThreadSafetyMode.NONE) { requireActivity() }
    private val fragmentOwner = lazy(LazyThreadSafetyMode.NONE, VoiceOtpFragmentSpecialInlinedViewModelsDefault6(VoiceOtpFragmentSpecialInlinedViewModelsDefault5(this))::invoke)

    override val otpViewModel: OtpViewModel by createViewModelLazy(OtpViewModel::class,
        VoiceOtpFragmentSpecialInlinedViewModelsDefault7(activityOwner)::invoke, VoiceOtpFragmentSpecialInlinedViewModelsDefault8(null, activityOwner)::invoke, VoiceOtpFragmentSpecialInlinedViewModelsDefault9(this, activityOwner)::invoke)
    override val errorViewModel: OtpErrorViewModel by createViewModelLazy(OtpErrorViewModel::class,
        VoiceOtpFragmentSpecialInlinedViewModelsDefault7(fragmentOwner)::invoke, VoiceOtpFragmentSpecialInlinedViewModelsDefault8(null, fragmentOwner)::invoke, VoiceOtpFragmentSpecialInlinedViewModelsDefault4(this, fragmentOwner)::invoke)
}
