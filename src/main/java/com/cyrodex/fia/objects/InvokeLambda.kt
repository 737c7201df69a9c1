/*
 * Holds a suspend block and runs it in the caller's coroutine context.
 */
package com.cyrodex.fia.objects

class InvokeLambda(private val block: suspend () -> Unit) {
    suspend fun execute() = block()
}
