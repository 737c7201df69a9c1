/*
 * Delivers a successful BaseResponse to its callback with no exception.
 */
package com.cyrodex.fia.externals

import com.cyrodex.fia.data_objects.BaseResponse

internal class NotifyResultLambda(private val callback: Callback<BaseResponse>, private val result: BaseResponse) {
  suspend operator fun invoke() = callback(result, null)
}
