/*
 * Lets the user pick an OTP gateway for a phone number taken, together with a function name and
 * optional extra info, from the launching activity's intent. onViewCreated wires three observers.
 * Gateway results either return a transaction id to the caller or render one button per gateway.
 * OTP results move on to an OTP screen. Errors raise a blocking dialog that ends the activity. The
 * gateway request is sent only while the activity-scoped view model holds no result, so recreating
 * the view reuses the earlier answer.
 */
package com.cyrodex.fia.activities.otp.ui.pick_gateway

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.cyrodex.fia.R
import com.cyrodex.fia.activities.otp.navigateToPreferredOtpFragment
import com.cyrodex.fia.activities.otp.view_models.OtpErrorViewModel
import com.cyrodex.fia.activities.otp.view_models.OtpViewModel
import com.cyrodex.fia.objects.OtpGateway

class PickGatewayFragment : Fragment() {
    /**
     * Scoped to the activity, so its gateway and OTP results outlive this fragment's view and are
     * still there when the view is recreated.
     */
    private val otpViewModel by viewModels<OtpViewModel>(ownerProducer = { requireActivity() })
    /**
     * Scoped to this fragment, unlike the OTP view model.
     */
    private val errorViewModel by viewModels<OtpErrorViewModel>()

    private lateinit var progressBar: ProgressBar
    private lateinit var scrollView: View
    private lateinit var gatewayContainer: LinearLayout

    private fun showGateways(gateways: List<OtpGateway>) {
        // Clears earlier buttons so a repeated gateway emission does not stack duplicates.
        gatewayContainer.removeAllViews()
        gateways.forEach { gateway ->
            val button: Button = layoutInflater.inflate(
                R.layout.item_gateway_button,
                gatewayContainer, false,
            ) as Button
            button.text = gateway.name

            button.setOnClickListener {
                // Hides the list while the pick request runs, so no second gateway can be tapped
                // meanwhile.
                showLoading()
                // The callback only runs on failure; a null message falls back to the generic
                // text, and setting errorMessage triggers the dialog observer.
                otpViewModel.pickGateway(gateway.number) { error: String? ->
                    errorViewModel.errorMessage.value = error
                        ?: getString(R.string.otp_request_failed)
                }
            }

            gatewayContainer.addView(button)
        }
        progressBar.visibility = View.GONE
        scrollView.visibility = View.VISIBLE
    }

    private fun showLoading() {
        scrollView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
    }

    private fun navigateBackToApp(transactionId: String) {
        val activity = requireActivity()

        val result = Intent().apply {
            // The calling app reads the result under the key "transactionId".
            putExtra("transactionId", transactionId)
        }

        activity.setResult(Activity.RESULT_OK, result)
        activity.finish()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(
            R.layout.fragment_pick_gateway,
            container,
            false,
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        progressBar = view.findViewById(R.id.progressBar)
        scrollView = view.findViewById(R.id.pick_gateway_scroll_view)
        gatewayContainer = view.findViewById(R.id.gateway_container)

        val intent = requireActivity().intent
        // Both extras are required; a launching intent without them throws here.
        val phone = intent.getStringExtra("phone")!!
        val function = intent.getStringExtra("function")!!
        val additionalInfoBundle = intent.getBundleExtra("additional_info")
        // Copies the bundle into a string map; a key whose value is null or not a String maps to
        // "". With no bundle, additionalInfo stays null.
        val additionalInfo = additionalInfoBundle?.let {
            hashMapOf<String, String>().apply {
                it.keySet().forEach { key ->
                    put(key, it.getString(key, ""))
                }
            }
        }

        otpViewModel.gatewayPromise.observe(viewLifecycleOwner) { promise ->
            if (promise == null) {
                return@observe
            }
            // An already authenticated promise skips gateway picking and returns straight to the
            // caller.
            if (promise.isAuthenticated()) {
                navigateBackToApp(promise.transactionId)
            } else {
                showGateways(promise.gateways)
            }
        }

        otpViewModel.otpPromise.observe(viewLifecycleOwner) { promise ->
            if (promise == null) {
                return@observe
            }
            // The promise's authType decides which OTP fragment is shown next.
            navigateToPreferredOtpFragment(promise.authType)
        }

        errorViewModel.errorMessage.observe(viewLifecycleOwner) { errorMessage ->
            if (errorMessage == null) {
                return@observe
            }
            val builder = AlertDialog.Builder(requireContext())
            // A non-cancelable dialog leaves OK as its only way out, and OK finishes the whole
            // activity.
            builder.setCancelable(false)
                .setTitle(getString(R.string.error))
                .setMessage(errorMessage)
                .setNeutralButton(getString(R.string.ok)) { dialog, _ ->
                    dialog.dismiss()
                    requireActivity().finish()
                }
                .show()
        }

        if (otpViewModel.gatewayPromise.value == null) {
            // Only request gateways when none have been loaded yet
            showLoading()
            // Errors take the same path as a failed pick, so either failure ends in the dialog
            // above.
            otpViewModel.checkGateway(
                requireActivity(), phone, function, additionalInfo,
            ) { error: String? ->
                errorViewModel.errorMessage.value = error
                    ?: getString(R.string.otp_request_failed)
            }
        }
    }
}
