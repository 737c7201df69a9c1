/*
 * Sends an encrypted magic-link validation request and reports the outcome on the main thread.
 * Success is judged only by the HTTP status, and no response body is parsed. Any exception from
 * serialization, encryption, the network or decryption is reported through errorHandler and the
 * failure path.
 */
package com.cyrodex.fia.externals

import android.util.Log
import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.constants.ApiEndpoint
import com.cyrodex.fia.data_objects.ValidateMagicLinkParams
import com.cyrodex.fia.exceptions.BadResponseException
import com.cyrodex.fia.exceptions.FIAException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

internal class MagicLinkValidationLambda(private val api: PhoneVerificationClient, private val request: ValidateMagicLinkParams, private val phone: String, private val callback: (FIAException?) -> Unit) {
  suspend operator fun invoke() {
    // Both locals stay nullable so the catch block and the debug log can show how far the call
    // got.
    var serializedInput: String? = null
    var responseBody: String? = null
    try {
      serializedInput = api.jsonUtils.json.encodeToString(request)
      val plainBytes = api.cipher.encrypt(serializedInput)
      // The merchant ID goes in a header as well as inside the encrypted body.
      val response = api.remoteApi.postBytes(
        ApiEndpoint.MAGIC_LINK_VERIFICATION.url, plainBytes, mapOf(
          "x-merchant-id" to request.merchant_id.toString()
        )
      )
      responseBody = api.cipher.decrypt(response.bytes)
      // The body is decrypted before the status check, so the error carries the server's decrypted
      // message.
      if (response.code !in 200..299) throw BadResponseException(responseBody)
      withContext(Dispatchers.Main) { NotifyCallbackLambda(callback)() }
    } catch (e: Exception) {
      FIAImpl.errorHandler(phone, e, serializedInput, responseBody)
      withContext(Dispatchers.Main) { ReportFailureLambda(callback, api, e)() }
    }
    // Runs after both success and failure. A missing value is logged as an empty string.
    if (FIAImpl.isDebug()) {
      Log.i("Validate MLink Params", serializedInput ?: "")
      Log.i("Validate MLink Response", responseBody ?: "")
    }
  }
}
