/*
 * Sends an OTP request by serializing the params to JSON, encrypting it, posting the bytes to the
 * endpoint's URL, then decrypting the reply and decoding it into a RequestOtpResponse. The
 * callback runs on the main dispatcher. On success it gets the decoded data and null; on failure
 * it gets an empty response and a converted exception. Debug logging runs afterwards.
 */
package com.cyrodex.fia.externals

import android.util.Log
import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.constants.ApiEndpoint
import com.cyrodex.fia.data_objects.RequestOtpParams
import com.cyrodex.fia.data_objects.RequestOtpResponse
import com.cyrodex.fia.exceptions.BadResponseException
import com.cyrodex.fia.exceptions.FIAException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal class RequestOtpLambda constructor(
  private val client: PhoneVerificationClient,
  private val params: RequestOtpParams,
  private val tag: String,
  private val callback: (RequestOtpResponse?, FIAException?) -> Unit,
  private val endpoint: ApiEndpoint = ApiEndpoint.REQUEST_OTP,
) {

  suspend operator fun invoke() {
    // Declared outside the try so the error handler and the debug logs can show whichever stage
    // was reached; null means that stage never completed.
    var requestJson: String? = null
    var responseJson: String? = null

    try {
      requestJson = client.jsonUtils.json.encodeToString(params)

      val encrypted = client.cipher.encrypt(requestJson)
      val response = client.remoteApi.postBytes(endpoint.url, encrypted)

      responseJson = client.cipher.decrypt(response.bytes)
      // The body is decrypted before the status check so that an error response's text goes into
      // the BadResponseException and the logs.
      if (response.code !in 200..299) throw BadResponseException(responseJson)

      val data = client.jsonUtils.json.decodeFromString<RequestOtpResponse>(responseJson)
      withContext(Dispatchers.Main) {
        callback(data, null)
      }
    } catch (e: Exception) {
      FIAImpl.errorHandler(tag, e, requestJson, responseJson)

      withContext(Dispatchers.Main) {
        // Failures still pass a default-constructed response rather than null.
        callback(RequestOtpResponse(), client.toFiaExceptionOf(e))
      }
    }

    if (FIAImpl.isDebug()) {
      Log.i("Request OTP Params", requestJson ?: "")
      Log.i("Request OTP Response", responseJson ?: "")
    }
  }
}
