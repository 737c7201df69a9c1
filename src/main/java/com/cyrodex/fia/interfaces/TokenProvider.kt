/*
 * Supplies a token asynchronously by passing it to the callback.
 */
package com.cyrodex.fia.interfaces

fun interface TokenProvider {
    fun requestToken(callback: (String) -> Unit)
}
