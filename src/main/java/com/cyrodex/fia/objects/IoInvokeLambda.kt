/*
 * Runs a suspend block on Dispatchers.IO, suspending the caller until it completes.
 */
package com.cyrodex.fia.objects

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IoInvokeLambda(private val block: suspend () -> Unit) {
    suspend fun execute() = withContext(Dispatchers.IO) { InvokeLambda(block).execute() }
}
