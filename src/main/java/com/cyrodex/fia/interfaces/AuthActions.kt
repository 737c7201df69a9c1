/*
 * Declares four flows keyed by a phone number, each delivering its result to a callback of type T.
 */
package com.cyrodex.fia.interfaces

interface AuthActions<T> {
    fun login(phone: String, callback: (T) -> Unit)
    fun register(phone: String, callback: (T) -> Unit)
    fun transaction(phone: String, callback: (T) -> Unit)
    fun forgetPassword(phone: String, callback: (T) -> Unit)
}
