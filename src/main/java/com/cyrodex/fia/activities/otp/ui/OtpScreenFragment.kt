package com.cyrodex.fia.activities.otp.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.cyrodex.fia.R
import com.cyrodex.fia.activities.otp.navigateBackToApp
import com.cyrodex.fia.activities.otp.view_models.InputOtpViewModel
import com.cyrodex.fia.activities.otp.view_models.OtpErrorViewModel
import com.cyrodex.fia.activities.otp.view_models.OtpViewModel

/**
 * What the screens after the request share: the error dialog, the way back to the app once
 * validated, and the OTP boxes for the screens that take one. Each screen supplies its view
 * models and what it does once its view is up ([start]).
 */
abstract class OtpScreenFragment : Fragment() {
    // Shared with the hosting activity, which holds the otp promise
    internal abstract val otpViewModel: OtpViewModel

    // Scoped to the screen, so its errors are seen only here
    internal abstract val errorViewModel: OtpErrorViewModel

    /**
     * Built on first use, when the otp promise and its digit count are known.
     */
    private val inputViewModel: InputOtpViewModel by viewModels {
        // Throws if otpPromise is still null when inputViewModel is first read; showInput is that
        // first read.
        viewModelFactory { initializer { InputOtpViewModel(otpViewModel.otpPromise.value!!.digitCount) } }
    }

    // A failure with no message falls back to the generic failure text.
    internal fun showError(message: String?) {
        errorViewModel.errorMessage.value = message ?: getString(R.string.otp_validate_failed)
    }

    /**
     * Shows one box per digit; a filled input is validated.
     */
    internal fun showInput() {
        // The layout must hold R.id.otp_input. requireView limits this to while the view exists.
        val inputLayout: OtpInputLayout = requireView().findViewById(R.id.otp_input)
        inputLayout.setData(inputViewModel.input)
        // Every change redraws the boxes, and a full input is sent for validation.
        inputViewModel.input.observe(viewLifecycleOwner) {
            inputLayout.update(it)
            if (inputViewModel.input.isFilled()) {
                otpViewModel.validateOtp(it, ::showError)
            }
        }
    }

    // Fills the boxes with an otp that arrived by itself, which then validates it.
    internal fun fill(otp: String) {
        // Goes through the observer in showInput, so the boxes must already be shown for the fill
        // to be drawn and validated.
        inputViewModel.input.value = otp
    }

    /**
     * Called once the view is up; the input screens show their boxes.
     */
    open fun start() {
        showInput()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Every subclass shares this layout.
        return inflater.inflate(R.layout.fragment_input_otp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        errorViewModel.errorMessage.observe(viewLifecycleOwner) { err ->
            if (err == null) {
                return@observe
            }
            // Not cancelable, so the only way out is OK, which ends the whole activity.
            AlertDialog.Builder(requireContext())
                .setCancelable(false)
                .setTitle(getString(R.string.error))
                .setMessage(err)
                .setNeutralButton(getString(R.string.ok)) { dialog, _ ->
                    dialog.dismiss()
                    requireActivity().finish()
                }
                .show()
        }
        otpViewModel.isOtpValidated.observe(viewLifecycleOwner) {
            if (it == true) {
                // Validation only happens after a promise is set, so the !! holds on this path.
                navigateBackToApp(otpViewModel.otpPromise.value!!.transactionId)
            }
        }
        // Runs after both observers are registered, so an error or validation raised at once is
        // not missed.
        start()
    }
}
