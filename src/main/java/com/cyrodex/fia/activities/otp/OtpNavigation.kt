package com.cyrodex.fia.activities.otp

import android.app.Activity.RESULT_OK
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.findNavController

import com.cyrodex.fia.R
import com.cyrodex.fia.objects.OtpAuthType

/**
 * The when is exhaustive over OtpAuthType, so adding an enum value will not compile until a
 * destination is mapped here.
 */
fun Fragment.navigateToPreferredOtpFragment(type: OtpAuthType) {
    // requireView throws if the fragment has no view, so call this only between onCreateView and
    // onDestroyView.
    requireView().findNavController().navigate(
        when (type) {
            OtpAuthType.HE -> R.id.heOtpFragment
            OtpAuthType.Miscall -> R.id.miscallOtpFragment
            OtpAuthType.SMS -> R.id.smsOtpFragment
            OtpAuthType.MagicOtp -> R.id.magicOtpFragment
            OtpAuthType.MagicLink -> R.id.magicLinkFragment
            OtpAuthType.Whatsapp -> R.id.whatsappOtpFragment
            OtpAuthType.Voice -> R.id.voiceOtpFragment
        },
        null,
        // Nothing stays under the code screen, so back on it closes OtpActivity.
        NavOptions.Builder().setPopUpTo(requireView().findNavController().graph.id, true).build()
    )
}

/**
 * Hands the transaction id back to the app that started OtpActivity and closes it.
 */
internal fun Fragment.navigateBackToApp(transactionId: String) {
    val callingActivity = requireActivity()
    val resultIntent = Intent().apply {
        putExtra("transactionId", transactionId)
    }
    // The caller receives the transaction id with RESULT_OK under the "transactionId" key.
    callingActivity.setResult(RESULT_OK, resultIntent)
    callingActivity.finish()
}
