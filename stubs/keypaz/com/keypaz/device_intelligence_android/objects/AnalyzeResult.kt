// Stand-in for the Keypaz device-intelligence SDK (see README.md, "Stand-ins").
package com.keypaz.device_intelligence_android.objects

class AnalyzeResult private constructor(
    val activityId: String,
    val isBlocked: Boolean,
    private val error: Exception?
) {
    internal constructor(activityId: String, isBlocked: Boolean) : this(activityId, isBlocked, null)

    internal constructor(error: Exception) : this("", false, error)

    val hasException: Boolean get() = error != null

    val exception: Exception get() = error ?: IllegalStateException("No exception.")
}
