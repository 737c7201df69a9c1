package com.cyrodex.fia.objects

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.cyrodex.fia.activities.otp.OtpActivity
import com.cyrodex.fia.interfaces.AuthActions

class OtpActivitySettings(private val activity: Activity) : AuthActions<String?> {
    /**
     * The cast throws ClassCastException unless the activity is a FragmentActivity, and
     * registering here at construction means the settings object must be created before that
     * activity reaches STARTED, or registerForActivityResult throws.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> =
        (this.activity as FragmentActivity).registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult -> handleResult(result) }
    /**
     * Only one callback is held; launching a second flow before the first returns replaces it, so
     * the earlier caller is never answered.
     */
    private var callback: (String?) -> Unit = {}

    private fun launchOtpActivity(params: Bundle, callback: (String?) -> Unit) {
        this.callback = callback
        val intent = Intent(activity, OtpActivity::class.java)
        intent.putExtras(params)

        resultLauncher.launch(intent)
    }

    /**
     * Any result other than RESULT_OK, such as the user backing out, never invokes the callback,
     * so callers get no signal on cancel.
     */
    private fun handleResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            // Null when the activity returns no intent or no "transactionId" extra; the callback
            // then receives null.
            val transactionId = data?.getStringExtra("transactionId")

            callback.invoke(transactionId)
        }
    }

    override fun login(phone: String, callback: (String?) -> Unit) {
        val bundle = Bundle()
        bundle.putString("phone", phone)
        bundle.putString("function", "login")
        launchOtpActivity(bundle, callback)
    }

    override fun register(phone: String, callback: (String?) -> Unit) {
        val bundle = Bundle()
        bundle.putString("phone", phone)
        bundle.putString("function", "register")
        launchOtpActivity(bundle, callback)
    }

    override fun transaction(phone: String, callback: (String?) -> Unit) {
        val bundle = Bundle()
        bundle.putString("phone", phone)
        bundle.putString("function", "transaction")
        launchOtpActivity(bundle, callback)
    }

    override fun forgetPassword(phone: String, callback: (String?) -> Unit) {
        val bundle = Bundle()
        bundle.putString("phone", phone)
        // The value has a space, unlike the other function names; OtpActivity must match this
        // exact string.
        bundle.putString("function", "forget password")
        launchOtpActivity(bundle, callback)
    }
}
