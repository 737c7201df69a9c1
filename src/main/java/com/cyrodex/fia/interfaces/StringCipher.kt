/*
 * Pairs encrypting a string into bytes with decrypting bytes back into a string.
 */
package com.cyrodex.fia.interfaces

interface StringCipher {
    fun encrypt(toEncrypt: String): ByteArray
    fun decrypt(toDecrypt: ByteArray): String
}
