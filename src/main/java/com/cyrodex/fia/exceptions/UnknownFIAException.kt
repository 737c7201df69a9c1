/*
 * Fallback library error that keeps another failure's message and optional cause.
 */
package com.cyrodex.fia.exceptions

class UnknownFIAException(
    override val message: String?,
    override val cause: Throwable? = null
): FIAException()
