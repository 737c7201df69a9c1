/*
 * Miscall screen: it shows the OTP boxes and hands each calling-number tail from the promise's
 * miscall listener to fill, which validates once every box is filled. Both view models are built
 * through createViewModelLazy, with activityOwner behind the otp view model and fragmentOwner
 * behind the error one.
 */
package com.cyrodex.fia.activities.otp.ui.miscall

import androidx.fragment.app.createViewModelLazy
import com.cyrodex.fia.activities.otp.ui.OtpScreenFragment
import com.cyrodex.fia.activities.otp.view_models.OtpErrorViewModel
import com.cyrodex.fia.activities.otp.view_models.OtpViewModel

class MiscallOtpFragment : OtpScreenFragment() {
    /**
     * NONE skips locking, so these lazies must be read on one thread; requireActivity is put off
     * until first read, once the fragment is attached.
     */
    private val activityOwner = lazy(LazyThreadSafetyMode.NONE, MiscallOtpOwnerProducer { requireActivity() })
    private val fragmentOwner = lazy(LazyThreadSafetyMode.NONE, MiscallOtpOwnerProducer(MiscallOtpFragmentSelfProducer(this)))

    override val otpViewModel: OtpViewModel by createViewModelLazy(OtpViewModel::class,
        MiscallOtpViewModelStoreProducer(activityOwner), MiscallOtpCreationExtrasProducer(null, activityOwner), MiscallOtpFragmentFactoryLambda(this, activityOwner))
    override val errorViewModel: OtpErrorViewModel by createViewModelLazy(OtpErrorViewModel::class,
        MiscallOtpViewModelStoreProducer(fragmentOwner), MiscallOtpCreationExtrasProducer(null, fragmentOwner), MiscallOtpFragmentFactoryFallback(this, fragmentOwner))

    // The calling number's tail fills the boxes; when the call can't be listened to, the otp is typed.
    override fun start() {
        super.start()
        otpViewModel.otpPromise.value!!.listenToMiscall { fill(it) }
    }
}
