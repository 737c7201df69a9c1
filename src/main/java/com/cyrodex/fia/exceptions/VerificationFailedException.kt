/*
 * Verification failure with a default message; the launcher throws it when no WhatsApp app
 * resolves.
 */
package com.cyrodex.fia.exceptions

class VerificationFailedException(
    override val message: String? = "Verification failed."
): FIAException()
