/*
 * Wraps a result callback so that invoking it reports success by passing null.
 */
package com.cyrodex.fia.externals

import com.cyrodex.fia.exceptions.FIAException

internal class NotifyCallbackLambda constructor(
  private val callback: (FIAException?) -> Unit,
) {

  suspend operator fun invoke() {
    callback(null)
  }
}
