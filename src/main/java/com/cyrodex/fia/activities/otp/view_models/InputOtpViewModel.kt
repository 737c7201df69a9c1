/*
 * Holds an OtpLiveData built from the constructor's input count, created lazily on first access.
 */
package com.cyrodex.fia.activities.otp.view_models

import androidx.lifecycle.ViewModel
import com.cyrodex.fia.activities.otp.OtpLiveData

internal class InputOtpViewModel(private val inputCount: Int) : ViewModel() {
    val input: OtpLiveData by lazy { OtpLiveData(inputCount) }
}
