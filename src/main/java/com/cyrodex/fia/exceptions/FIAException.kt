/*
 * Sealed root of the library's errors; every subclass must share this module and package.
 */
package com.cyrodex.fia.exceptions

sealed class FIAException : Exception()
