/*
 * A library error that carries no message or cause of its own.
 */
package com.cyrodex.fia.exceptions

class UninitializedException: FIAException()
