/*
 * Starts OtpActivity for a login, register, transaction or forget-password flow, with every
 * request marked as user preferred, and returns the transaction id it reports. Each flow builds a
 * Bundle holding the phone, the function name, the is_user_preferred flag and any additional info.
 * It keeps the caller's callback in one field and launches through a result launcher registered at
 * construction. Only a RESULT_OK finish calls the stored callback, passing the transactionId
 * extra.
 */
package com.cyrodex.fia.objects

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.cyrodex.fia.activities.otp.OtpActivity
import com.cyrodex.fia.interfaces.OtpGateway

class OtpActivityUserSettings(private val activity: Activity) : OtpGateway<String?> {
    /**
     * registerForActivityResult must run before the host reaches STARTED, so construct this early,
     * for example in onCreate. A host that is not a FragmentActivity makes the cast throw.
     */
    private val launcher = (activity as FragmentActivity).registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onActivityResult(result)
    }

    @Suppress("unused")
    private fun ignoreResult(transactionId: String?) {}
    /**
     * Only the latest callback is kept, so a second flow started before the first returns replaces
     * it. Until a flow starts, results are dropped.
     */
    private var callback: (String?) -> Unit = ::ignoreResult
    private fun createParams(
        phone: String,
        function: String,
        additionalInfo: Map<String, String>?
    ): Bundle {
        val params = Bundle()
        params.putString("phone", phone)
        params.putString("function", function)
        // Always true here; this flag is the only bundle entry that differs from
        // OtpActivitySettings.
        params.putBoolean("is_user_preferred", true)
        // Each entry becomes a string in a nested additional_info bundle. With null the key is
        // omitted, while an empty map still adds an empty bundle.
        if (additionalInfo != null) {
            val bundle = Bundle()
            for (pair in additionalInfo) {
                bundle.putString(
                    pair.key,
                    pair.value
                )
            }
            params.putBundle(
                "additional_info",
                bundle
            )
        }
        return params
    }

    private fun launchActivity(params: Bundle, callback: (String?) -> Unit) {
        this.callback = callback
        val intent = Intent(activity, OtpActivity::class.java)
        intent.putExtras(params)
        launcher.launch(intent)
    }

    private fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            // Null when the activity returns no data or no transactionId extra.
            val transactionId = (data?.getStringExtra("transactionId"))
            callback.invoke(transactionId)
        }
    }

    override fun login(
        phone: String,
        additionalInfo: Map<String, String>?,
        callback: (String?) -> Unit
    ) {
        launchActivity(
            params = createParams(
                phone,
                "login",
                additionalInfo
            ), callback
        )
    }

    override fun register(
        phone: String,
        additionalInfo: Map<String, String>?,
        callback: (String?) -> Unit
    ) {
        launchActivity(
            params = createParams(
                phone,
                "register",
                additionalInfo
            ), callback
        )
    }

    override fun transaction(
        phone: String,
        additionalInfo: Map<String, String>?,
        callback: (String?) -> Unit
    ) {
        launchActivity(
            params = createParams(
                phone,
                "transaction",
                additionalInfo
            ), callback
        )
    }

    override fun forgetPassword(
        phone: String,
        additionalInfo: Map<String, String>?,
        callback: (String?) -> Unit
    ) {
        // This function value contains a space, unlike the other three.
        launchActivity(
            params = createParams(
                phone, "forget password", additionalInfo
            ), callback
        )
    }

    override fun login(phone: String, callback: (String?) -> Unit) {
        login(
            phone,
            null,
            callback
        )
    }

    override fun register(phone: String, callback: (String?) -> Unit) {
        register(
            phone,
            null,
            callback
        )
    }

    override fun transaction(phone: String, callback: (String?) -> Unit) {
        transaction(
            phone,
            null,
            callback
        )
    }

    override fun forgetPassword(phone: String, callback: (String?) -> Unit) {
        forgetPassword(
            phone,
            null,
            callback
        )
    }

}
