package com.cyrodex.fia.interfaces

/**
 * OTP flows, each taking a phone number, optional additional info and a result callback.
 * The overloads without additional info pass null for it.
 */
interface OtpGateway<T> {
    /**
     * Each flow names the purpose of the OTP, and additionalInfo may be null.
     */
    fun login(
        phone: String,
        additionalInfo: Map<String, String>?,
        callback: (T) -> Unit
    )

    fun register(
        phone: String,
        additionalInfo: Map<String, String>?,
        callback: (T) -> Unit
    )

    fun transaction(
        phone: String,
        additionalInfo: Map<String, String>?,
        callback: (T) -> Unit
    )

    fun forgetPassword(
        phone: String,
        additionalInfo: Map<String, String>?,
        callback: (T) -> Unit
    )

    /**
     * The overloads below pass null as additionalInfo, so implementations must accept a missing
     * map.
     */
    fun login(
        phone: String,
        callback: (T) -> Unit
    ) {
        login(phone, null, callback)
    }

    fun register(
        phone: String,
        callback: (T) -> Unit
    ) {
        register(phone, null, callback)
    }

    fun transaction(
        phone: String,
        callback: (T) -> Unit
    ) {
        transaction(phone, null, callback)
    }

    fun forgetPassword(
        phone: String,
        callback: (T) -> Unit
    ) {
        forgetPassword(phone, null, callback)
    }
}
