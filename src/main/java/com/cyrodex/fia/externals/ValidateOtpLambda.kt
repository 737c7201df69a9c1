/*
 * Posts encrypted OTP validation parameters, decrypts the reply and decodes it as a BaseResponse
 * on success. Both success and failure are delivered on the main thread. Every exception is
 * caught, logged with the request and response text seen so far, and turned into an error
 * callback.
 */
package com.cyrodex.fia.externals

import android.util.Log
import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.constants.ApiEndpoint
import com.cyrodex.fia.data_objects.BaseResponse
import com.cyrodex.fia.data_objects.ValidateOtpParams
import com.cyrodex.fia.exceptions.BadResponseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal class ValidateOtpLambda(private val api: PhoneVerificationClient, private val request: ValidateOtpParams, private val phone: String, private val callback: Callback<BaseResponse>) {
  suspend operator fun invoke() {
    var serializedInput: String? = null
    // Stays 0 if the call fails before a response arrives. The debug log then prints "(0) null",
    // because a null string interpolates as "null".
    var statusCode = 0
    var responseBody: String? = null
    try {
      serializedInput = api.jsonUtils.json.encodeToString(request)
      val plainBytes = api.cipher.encrypt(serializedInput)
      val response = api.remoteApi.postBytes(ApiEndpoint.VALIDATE_OTP.url, plainBytes)
      responseBody = api.cipher.decrypt(response.bytes)
      statusCode = response.code
      // A non-2xx status throws with the decrypted body, so the JSON decode below only sees
      // successful replies.
      if (statusCode !in 200..299) throw BadResponseException(responseBody)
      val baseResponse = api.jsonUtils.json.decodeFromString<BaseResponse>(responseBody)
      withContext(Dispatchers.Main) { NotifyResultLambda(callback, baseResponse)() }
    } catch (e: Exception) {
      FIAImpl.errorHandler(phone, e, serializedInput, responseBody)
      withContext(Dispatchers.Main) { ErrorCallbackLambda(callback, api, e)() }
    }
    // Logged after either path, including failures.
    if (FIAImpl.isDebug()) {
      Log.i("Validate OTP Params", serializedInput ?: "")
      Log.i("Validate OTP Response", "($statusCode) $responseBody")
    }
  }
}
