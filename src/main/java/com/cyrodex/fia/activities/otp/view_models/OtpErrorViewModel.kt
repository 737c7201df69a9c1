/*
 * Shares one error message as live data, created on first access.
 */
package com.cyrodex.fia.activities.otp.view_models

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

internal class OtpErrorViewModel : ViewModel() {
    val errorMessage: MutableLiveData<String> by lazy { MutableLiveData() }
}
