/*
 * Delivers a stored exception to a callback, converted by the client's toFiaExceptionOf, when
 * invoked.
 */
package com.cyrodex.fia.externals

import com.cyrodex.fia.exceptions.FIAException

internal class ReportFailureLambda constructor(
  private val callback: (FIAException?) -> Unit,
  private val client: PhoneVerificationClient,
  private val error: Exception,
) {

  suspend operator fun invoke() {
    callback(client.toFiaExceptionOf(error))
  }
}
