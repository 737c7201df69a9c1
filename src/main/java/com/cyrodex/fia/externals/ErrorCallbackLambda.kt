/*
 * Hands a failed call to its callback as an empty BaseResponse plus the converted SDK exception.
 */
package com.cyrodex.fia.externals

import com.cyrodex.fia.data_objects.BaseResponse

internal class ErrorCallbackLambda(private val callback: Callback<BaseResponse>, private val api: PhoneVerificationClient, private val exception: Exception) {
  suspend operator fun invoke() = callback(
    BaseResponse(), api.toFiaExceptionOf(
      exception
    )
  )
}
