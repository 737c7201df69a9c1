/*
 * Completes an OTP screen only after two flags are true: isOtpFinished, which callers set, and a
 * countdown flag that a background timer sets. observeProgress attaches one observer to both
 * flags, and startCountdown lowers countdown once a second.
 */
package com.cyrodex.fia.activities.otp.ui.he

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class HeViewModel : ViewModel() {
    private val countdownTimeInSecond = 5
    private val isCountdownFinished by lazy { MutableLiveData(false) }
    val isOtpFinished by lazy { MutableLiveData(false) }

    val countdown by lazy { MutableLiveData(countdownTimeInSecond) }

    // Done only when both the OTP and the countdown have finished
    private fun isDone() = arrayOf(
        isOtpFinished.value!!,
        isCountdownFinished.value!!,
    ).all { it }

    fun observeProgress(lifecycleOwner: LifecycleOwner, onFinished: () -> Unit) {
        // Checks both flags whenever either one changes, so the flag that finishes last is the one
        // that triggers onFinished.
        val observer = Observer<Boolean> { if (isDone()) onFinished() }

        isCountdownFinished.observe(lifecycleOwner, observer)
        isOtpFinished.observe(lifecycleOwner, observer)
    }

    fun startCountdown() {
        Thread {
            runBlocking {
                while (true) {
                    // Starting from 5, five one-second ticks bring the value to 0, and then the
                    // finished flag is posted.
                    if (countdown.value!! <= 0) {
                        isCountdownFinished.postValue(true)

                        break
                    }

                    // Uses postValue because this loop runs off the main thread.
                    countdown.postValue(countdown.value!! - 1)

                    delay(1_000)
                }
            }
        }.start()
    }
}
