/*
 * SMS screen: it keeps the base start, so the user types the otp into the boxes, which validate
 * once filled. Through createViewModelLazy, the otp view model is built on activityOwner and the
 * error view model on fragmentOwner.
 */
package com.cyrodex.fia.activities.otp.ui.sms

import androidx.fragment.app.createViewModelLazy
import com.cyrodex.fia.activities.otp.ui.OtpScreenFragment
import com.cyrodex.fia.activities.otp.view_models.OtpErrorViewModel
import com.cyrodex.fia.activities.otp.view_models.OtpViewModel

class SmsOtpFragment : OtpScreenFragment() {
    /**
     * requireActivity runs only on first read, after attach, with no locking.
     */
    private val activityOwner = lazy(LazyThreadSafetyMode.NONE, SmsOtpOwnerProducer { requireActivity() })
    private val fragmentOwner = lazy(LazyThreadSafetyMode.NONE, SmsOtpOwnerProducer(SmsOtpFragmentProducer(this)))

    override val otpViewModel: OtpViewModel by createViewModelLazy(OtpViewModel::class,
        SmsOtpStoreProducer(activityOwner), SmsOtpExtrasProducer(null, activityOwner), SmsOtpFactoryProducer(this, activityOwner))
    override val errorViewModel: OtpErrorViewModel by createViewModelLazy(OtpErrorViewModel::class,
        SmsOtpStoreProducer(fragmentOwner), SmsOtpExtrasProducer(null, fragmentOwner), SmsOtpFactoryFallbackProducer(this, fragmentOwner))
}
