package com.cyrodex.fia.zerotap

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Base64
import android.util.Log

import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.zerotap.WhatsappZeroTap.TAG

import java.security.MessageDigest

/**
 * Computes the app hashes used by the WhatsApp zero-tap handshake:
 *
 *  1. Hash `"<packageName> <signingCertificateCharsString>"` with SHA-256.
 *  2. Take the first [NUM_HASHED_BYTES] of the digest.
 *  3. Base64-encode them without padding or line wrapping
 *     (Base64.NO_PADDING | Base64.NO_WRAP).
 *  4. Take the first [NUM_BASE64_CHARS] characters of that encoding.
 *
 * On API 28 and above the APK content signers are used when the app has
 * multiple signers, otherwise the signing certificate history. On older APIs
 * the legacy `GET_SIGNATURES` entries are used.
 */
object WhatsappZeroTapSignature {

    private const val HASH_ALGORITHM = "SHA-256"
    private const val NUM_HASHED_BYTES = 9
    private const val NUM_BASE64_CHARS = 11

    /**
     * The de-duplicated app hashes for this app's signing certificates.
     */
    fun appHashes(context: Context): List<String> {
        val packageName = context.packageName
        return signatures(context)
            .mapNotNull { hash(packageName, it) }
            .distinct()
    }

    private fun signatures(context: Context): List<Signature> =
        try {
            val packageManager = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager
                    .getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo
                    ?.let { signingInfo ->
                        if (signingInfo.hasMultipleSigners()) {
                            // With several signers there is no rotation history, so every current
                            // signer is hashed.
                            signingInfo.apkContentsSigners.orEmpty().toList()
                        } else {
                            // With one signer the whole rotation history is hashed, so hashes from
                            // past certificates are also produced.
                            signingInfo.signingCertificateHistory.orEmpty().toList()
                        }
                    }
                    .orEmpty()
            } else {
                @Suppress("DEPRECATION")
                packageManager
                    .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                    .signatures
                    .orEmpty()
                    .toList()
            }
        } catch (e: Exception) {
            if (FIAImpl.isDebug()) {
                Log.e(TAG, "Could not read this app's signing certificates", e)
            }
            // If the certificates cannot be read, the result is an empty list of hashes rather
            // than an exception.
            emptyList()
        }

    private fun hash(packageName: String, signature: Signature): String? =
        try {
            // toCharsString is the certificate encoded as hex, joined to the package name by one
            // space, as in "com.example.app 3082…".
            val input = "$packageName ${signature.toCharsString()}"
            val digest = MessageDigest.getInstance(HASH_ALGORITHM)
            // Kotlin's toByteArray encodes as UTF-8, which fixes the bytes that get hashed.
            val hash = digest.digest(input.toByteArray())
            // Nine bytes encode to exactly 12 Base64 characters with no padding. Keeping 11 of
            // them gives the final hash, so changing NUM_HASHED_BYTES changes the hash length.
            val prefix = hash.copyOfRange(0, NUM_HASHED_BYTES)
            val base64 = Base64.encodeToString(prefix, Base64.NO_PADDING or Base64.NO_WRAP)
            // substring throws if the encoding is shorter than NUM_BASE64_CHARS. The catch below
            // turns that into null.
            base64.substring(0, NUM_BASE64_CHARS)
        } catch (e: Exception) {
            if (FIAImpl.isDebug()) {
                Log.e(TAG, "Could not hash a signing certificate", e)
            }
            null
        }
}
