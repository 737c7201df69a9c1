/*
 * Shows a countdown screen while the activity-shared OTP view model validates a URL, returns to
 * the app when progress reports done, and shows an error dialog that closes the activity. The OTP
 * view model belongs to the host activity, so the promise and validation state come from there.
 * The error and screen view models belong to this fragment. onViewCreated registers all observers
 * before it starts the countdown and validation.
 */
package com.cyrodex.fia.activities.otp.ui.he

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.cyrodex.fia.R
import com.cyrodex.fia.activities.otp.navigateBackToApp
import com.cyrodex.fia.activities.otp.view_models.OtpErrorViewModel
import com.cyrodex.fia.activities.otp.view_models.OtpViewModel

class HeFragment : Fragment() {
    // Shared with the hosting activity
    private val otpViewModel : OtpViewModel by viewModels({ requireActivity() })

    private val errorViewModel : OtpErrorViewModel by viewModels()

    private val viewModel : HeViewModel by viewModels()

    private fun navigateBackToApp() {
        // otpPromise must already hold a value here, or the non-null assertion throws.
        val transactionId = otpViewModel.otpPromise.value!!.transactionId

        navigateBackToApp(transactionId)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_he_otp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val countdownTv : TextView = view.findViewById(R.id.countdown_tv)
        errorViewModel.errorMessage.observe(viewLifecycleOwner) {
            if (it != null) {
                val alertDialog = AlertDialog.Builder(requireContext())
                alertDialog.setTitle(getString(R.string.error))
                alertDialog.setMessage(it)
                alertDialog.setNeutralButton(getString(R.string.ok)) { dialog, which ->
                    dialog.dismiss()
                    // Finishing the activity ends the whole OTP flow, not only this fragment.
                    requireActivity().finish()
                }
                alertDialog.show()
            }
        }
        viewModel.countdown.observe(viewLifecycleOwner) { countdownTv.text = it.toString() }
        otpViewModel.isOtpValidated.observe(viewLifecycleOwner) {
            if (it == true) {
                // A validated OTP only marks the screen finished; navigation back happens through
                // the observeProgress callback.
                viewModel.isOtpFinished.value = true
            }
        }
        viewModel.observeProgress(viewLifecycleOwner) { this.navigateBackToApp() }
        viewModel.startCountdown()
        // When validateUrl passes a null message, the generic validation-failed string is used
        // instead. Either one reaches the error-dialog observer above.
        otpViewModel.validateUrl { msg ->
            errorViewModel.errorMessage.value = msg ?: getString(R.string.otp_validate_failed)
        }
    }
}
