/*
 * A library error for an unreachable server, with a default message.
 */
package com.cyrodex.fia.exceptions

class BadConnectionException(
    override val message: String? = "Unable to reach server."
): FIAException()
