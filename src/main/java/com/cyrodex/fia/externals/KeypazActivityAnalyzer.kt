/*
 * Wraps the Keypaz device-intelligence SDK to analyze the current activity and report an activity
 * ID, a blocked flag and an optional SDK exception. initialize must run first. configureFeatures
 * swaps the function that adjusts Keypaz settings before each analysis. verifyPhoneInApp builds
 * the settings, passes them through that function, and routes the asynchronous result to
 * handleAnalyzeResult.
 */
package com.cyrodex.fia.externals

import android.app.Activity
import android.content.Context
import android.util.Log
import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.exceptions.UnknownFIAException
import com.keypaz.device_intelligence_android.BadConnectionException
import com.keypaz.device_intelligence_android.KeypazFactory
import com.keypaz.device_intelligence_android.KeypazSettings
import com.keypaz.device_intelligence_android.UninitializedException
import com.keypaz.device_intelligence_android.interfaces.Keypaz
import com.keypaz.device_intelligence_android.objects.AnalyzeResult
import com.cyrodex.fia.interfaces.KeypazVerifier

internal class KeypazActivityAnalyzer : KeypazVerifier {
  override val keypaz: Keypaz = KeypazFactory.getInstance()
  /**
   * Defaults to identity, so verification uses Keypaz's settings unchanged until configureFeatures
   * is called.
   */
  private var settingsWrapper: KeypazSettingsWrapper = ::passThrough
  private fun passThrough(it: KeypazSettings) = it
  private fun handleAnalyzeResult(
    phone: String,
    callback: ActivityVerifiedCallback,
    it: AnalyzeResult
  ) {
    // On failure, the error is logged with the phone, and the callback gets an empty activity ID.
    // It still receives the SDK's isBlocked value.
    if (it.hasException) {
      FIAImpl.errorHandler(phone, it.exception, null, null)
      // Map Keypaz errors onto the SDK's own exception types
      val exception = it.exception.let { exception ->
        when (exception) {
          is BadConnectionException -> com.cyrodex.fia.exceptions.BadConnectionException(exception.message)
          is UninitializedException -> com.cyrodex.fia.exceptions.UninitializedException()
          else -> UnknownFIAException(exception.message, cause = exception.cause)
        }
      }
      callback("", it.isBlocked, exception)
      return
    }
    if (FIAImpl.isDebug()) Log.i("Activity ID", it.activityId)
    callback(it.activityId, it.isBlocked, null)
  }

  override fun initialize(
    context: Context,
    merchantKey: String,
    merchantAppId: String
  ) {
    keypaz.initialize(context, merchantKey, merchantAppId)
    // The debug and staging checks are independent, so when both are true both settings strings
    // are applied, debug first.
    if (FIAImpl.isDebug()) {
      keypaz.setAdditionalSettings("CNU19NC2NC84MV8A")
    }
    if (FIAImpl.isStaging()) {
      keypaz.setAdditionalSettings("M82C399C349M8TC9")
    }
  }

  override fun configureFeatures(wrapper: KeypazSettingsWrapper) {
    // Only affects verifyPhoneInApp calls made after this point; an analysis already started keeps
    // the wrapper it read.
    settingsWrapper = wrapper
  }

  override fun verifyPhoneInApp(
    activity: Activity,
    phone: String,
    callback: ActivityVerifiedCallback
  ) {
    val settings = keypaz.setup(activity)
      .let { settingsWrapper(it) }
    settings.analyze { handleAnalyzeResult(phone, callback, it) }
  }
}
