/*
 * Holds three strings in an immutable value type with generated equality, hashing and copy.
 */
package com.cyrodex.fia.activities.otp.ui.request

data class RequestOtpResult(
    val activityId: String,
    val transactionId: String,
    val authenticationType: String
)
