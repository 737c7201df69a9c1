/*
 * Runs a suspending block on the IO dispatcher and suspends the caller until the block finishes.
 */
package com.cyrodex.fia.externals

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RunOnIoLambda(private val block: suspend () -> Unit) {

  suspend operator fun invoke() {
    withContext(Dispatchers.IO) {
      block()
    }
  }
}
