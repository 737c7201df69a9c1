package com.cyrodex.fia.externals

/**
 * Signals success by passing no exception, on the caller's current thread.
 */
internal class NotifyCallbackLambda constructor(
  private val callback: (FiaException?) -> Unit,
) {

  suspend operator fun invoke() {
    callback(null)
  }
}
