/*
 * Encrypts strings to bytes with AES-GCM and back, using one key held in the instance. Both
 * methods share that key and the IV-then-ciphertext layout, so output from encrypt can be passed
 * straight to decrypt.
 */
package com.cyrodex.fia.externals

import com.cyrodex.fia.interfaces.StringCipher
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// Encrypted data is laid out as a 12-byte IV followed by the ciphertext and tag.
class AesGcmCipher : StringCipher {
    private val key = "REPLACE_WITH_32_BYTE_SECRET_KEY!".toByteArray(Charsets.UTF_8)
    override fun encrypt(toEncrypt: String): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val keySpec = SecretKeySpec(key, "AES")

        // A fresh random 12-byte IV is drawn on every call, because reusing an IV with the same
        // GCM key breaks its security; 128 is the tag length in bits.
        val parameterSpec = GCMParameterSpec(128, ByteArray(12).apply {
            SecureRandom().nextBytes(this)
        })

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, parameterSpec)

        val cipherText = cipher.doFinal(toEncrypt.toByteArray(Charsets.UTF_8))

        // Output size is 12 plus the input's UTF-8 length plus a 16-byte tag, so "hi" gives 12 + 2
        // + 16 = 30 bytes.
        return parameterSpec.iv + cipherText
    }

    override fun decrypt(toDecrypt: ByteArray): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val keySpec = SecretKeySpec(key, "AES")

        // Input shorter than 12 bytes makes copyOfRange throw before any decryption happens.
        val iv = toDecrypt.copyOfRange(0, 12)

        val parameterSpec = GCMParameterSpec(128, iv)

        cipher.init(Cipher.DECRYPT_MODE, keySpec, parameterSpec)

        // doFinal checks the tag and throws if the data was altered or the key differs.
        return cipher.doFinal(toDecrypt.copyOfRange(12, toDecrypt.size)).toString(Charsets.UTF_8)
    }
}
