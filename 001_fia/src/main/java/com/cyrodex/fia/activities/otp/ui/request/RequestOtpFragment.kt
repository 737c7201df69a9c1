package com.cyrodex.fia.activities.otp.ui.request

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
   * Scoped to the activity so the OTP fragments navigated to below share the same otpPromise.
   */
  private val otpViewModel by viewModels<OtpViewModel>({ requireActivity() })
  private val errorViewModel by viewModels<OtpErrorViewModel>()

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
  ): View =
    inflater.inflate(R.layout.fragment_request_otp, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val intent = requireActivity().intent
    // Both extras are required; if either is missing, a NullPointerException is thrown when the
    // view is created.
    val phone = intent.getStringExtra("phone")!!
    val function = intent.getStringExtra("function")!!
    otpViewModel.otpPromise.observe(viewLifecycleOwner) { otpPromise ->
      if (otpPromise == null) return@observe
      navigateToPreferredOtpFragment(otpPromise.authType)
    }
    errorViewModel.errorMessage.observe(viewLifecycleOwner) { message ->
      if (message == null) return@observe
      with (AlertDialog.Builder(requireContext())) {
        // Not cancelable, so OK is the only way out, and it finishes the whole activity.
        setCancelable(false)
        setTitle(getString(R.string.error))
        setMessage(message)
        setNeutralButton(getString(R.string.ok)) { d, _ ->
          d.dismiss()
          requireActivity().finish()
        }
        show()
      }
      return@observe
    }
    // The request is sent each time the view is created. A null message from the callback becomes
    // the generic request-failure text, which the observer above shows.
    otpViewModel
      .requestOtp(
        activity = requireActivity(),
        phone = phone,
        function = function) { e ->
      errorViewModel.errorMessage.value =
        e ?: getString(R.string.otp_request_failed)
    }
  }
}
