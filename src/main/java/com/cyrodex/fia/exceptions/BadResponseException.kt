/*
 * A library error that must carry a message describing a bad response.
 */
package com.cyrodex.fia.exceptions

class BadResponseException(
    override val message: String
): FIAException()
