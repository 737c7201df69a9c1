/*
 * Requests an OTP for the phone and function passed in the hosting activity's intent, then opens
 * the screen that matches the auth type of the result. The OTP view model is scoped to the
 * activity. Its otpPromise LiveData drives the navigation. Failures come back through the
 * requestOtp callback and are stored in the fragment-scoped error view model. That error is shown
 * in a dialog that closes the activity. When the intent marks the user as preferring to choose,
 * the fragment opens the gateway picker instead of sending a request.
 */
package com.cyrodex.fia.activities.otp.ui.request

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.findNavController
import com.cyrodex.fia.R
import com.cyrodex.fia.activities.otp.view_models.OtpErrorViewModel
import com.cyrodex.fia.activities.otp.view_models.OtpViewModel
import com.cyrodex.fia.objects.OtpAuthType

class RequestOtpFragment : Fragment() {

    /**
     * The activity is the owner, so this instance and its otpPromise outlive the fragment's own
     * ViewModelStore.
     */
    private val otpViewModel by viewModels<OtpViewModel>({requireActivity()})
    private val errorViewModel by viewModels<OtpErrorViewModel>()

    /**
     * The branches differ only in the navigation action id. requireView() throws if the fragment
     * has no view at the time of the call.
     */
    private fun navigateToPreferredOtpFragment(type: OtpAuthType) {
        when (type) {
            OtpAuthType.HE -> {
                requireView().findNavController()
                    .navigate(R.id.action_requestOtpFragment_to_heOtpFragment)
            }
            OtpAuthType.Miscall -> {
                requireView().findNavController()
                    .navigate(R.id.action_requestOtpFragment_to_miscallOtpFragment)
            }
            OtpAuthType.SMS -> {
                requireView().findNavController()
                    .navigate(R.id.action_requestOtpFragment_to_smsOtpFragment)
            }
            OtpAuthType.MagicOtp -> {
                requireView().findNavController()
                    .navigate(R.id.action_requestOtpFragment_to_magicOtpFragment)
            }
            OtpAuthType.MagicLink -> {
                requireView().findNavController()
                    .navigate(R.id.action_requestOtpFragment_to_magicLinkFragment)
            }
            OtpAuthType.Whatsapp -> {
                requireView().findNavController()
                    .navigate(R.id.action_requestOtpFragment_to_whatsappOtpFragment)
            }
            OtpAuthType.Voice -> {
                requireView().findNavController()
                    .navigate(R.id.action_requestOtpFragment_to_voiceOtpFragment)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_request_otp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val intent = requireActivity().intent

        // This return also skips setting up the observers and the request, so no OTP is sent on
        // this path.
        if (intent.getBooleanExtra("is_user_preferred", false)) {
            requireView().findNavController().navigate(R.id.action_requestOtpFragment_to_pickGatewayFragment)
            return
        }

        // Both extras are required, and !! throws NullPointerException if the launching intent
        // omits either one.
        val phone = intent.getStringExtra("phone")!!
        val function = intent.getStringExtra("function")!!
        // A missing bundle gives null. Any key whose value is null or not a String is stored as an
        // empty string.
        val additionalInfo = intent.getBundleExtra("additional_info")?.let { bundle ->
            HashMap<String, String>().apply {
                bundle.keySet().forEach { key ->
                    put(key, bundle.getString(key, ""))
                }
            }
        }


        otpViewModel.otpPromise.observe(viewLifecycleOwner) { otpPromise ->

            if (otpPromise == null) {
                // A null promise is ignored, so no navigation happens until a request actually
                // produces one.
                return@observe
            }
            navigateToPreferredOtpFragment(otpPromise.authType)
        }

        errorViewModel.errorMessage.observe(viewLifecycleOwner) { err ->
            if (err == null) {
                return@observe
            }

            AlertDialog.Builder(requireContext()).apply {
                // Back and outside taps cannot dismiss the dialog, so the OK button, which
                // finishes the activity, is the only way out.
                setCancelable(false)
                setTitle(getString(R.string.error))
                setMessage(err)
                setNeutralButton(getString(R.string.ok)) { dialog, _ ->
                    dialog.dismiss()
                    requireActivity().finish()
                }

            }.show()
        }


        // When the request fails, a null message falls back to the otp_request_failed string.
        // Setting errorMessage then fires the dialog observer above.
        otpViewModel.requestOtp(
            activity = requireActivity(),
            phone,
            function,
            additionalInfo,
        ) {message ->
            errorViewModel.errorMessage.value = message ?: getString(R.string.otp_request_failed)
        }

    }
}
