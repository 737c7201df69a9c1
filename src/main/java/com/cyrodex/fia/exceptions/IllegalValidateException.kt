/*
 * A library error for a rejected validate call, with an optional message.
 */
package com.cyrodex.fia.exceptions

class IllegalValidateException(
    override val message: String?
): FIAException()
