/*
 * Checks a network verification URL with a plain GET. A 2xx status calls the callback with null.
 * Any other status, or any thrown exception, goes to the error handler and then reaches the
 * callback on the main dispatcher as a converted exception.
 */
package com.cyrodex.fia.externals

import android.util.Log
import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.exceptions.FIAException
import com.cyrodex.fia.exceptions.VerificationFailedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

internal class ValidateHeLambda constructor(
  private val client: PhoneVerificationClient,
  private val url: String,
  private val tag: String,
  private val callback: (FIAException?) -> Unit,
) {

  suspend operator fun invoke() {
    // Used only for error reporting and debug logs; the GET itself sends nothing but the URL.
    val data = client.jsonUtils.json.encodeToString(mapOf("network_verification_url" to url))

    var responseText: String? = null

    try {
      val response = client.remoteApi.get(url)

      responseText = response.string
      // For example, a 302 or 404 counts as failure, and the response text becomes the exception
      // message.
      if (response.code !in 200..299) throw VerificationFailedException(responseText)
      withContext(Dispatchers.Main) {
        callback(null)
      }
    } catch (e: Exception) {
      FIAImpl.errorHandler(tag, e, data, responseText)

      withContext(Dispatchers.Main) {
        callback(client.toFiaExceptionOf(e))
      }
    }

    if (FIAImpl.isDebug()) {
      Log.i("Validate HE Params", data)
      Log.i("Validate HE Response", responseText ?: "")
    }
  }
}
