/*
 * Hands out the service implementations behind their interfaces. Services that need no Context are
 * built on first request and then reused by every caller. The device check and phone number reader
 * are built anew on each call, using whatever Context is passed in.
 */
package com.cyrodex.fia.externals

import android.content.Context
import com.cyrodex.fia.interfaces.DeviceCheck
import com.cyrodex.fia.interfaces.HttpClient
import com.cyrodex.fia.interfaces.KeypazVerifier
import com.cyrodex.fia.interfaces.PhoneVerificationService
import com.cyrodex.fia.interfaces.StringCipher
import com.cyrodex.fia.interfaces.TokenFetcher
import com.cyrodex.fia.utilities.JsonCodec

internal object ServiceLocator {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls still share a single
     * instance.
     */
    private val remoteApi: Lazy<HttpClient> = lazy { OkHttpApiClient() }
    private val jsonUtils: Lazy<JsonCodec> = lazy { JsonCodec() }
    private val keypazVerifier: Lazy<KeypazVerifier> = lazy { KeypazActivityAnalyzer() }
    private val cipher: Lazy<StringCipher> = lazy { AesGcmCipher() }
    private val verificationService: Lazy<PhoneVerificationService> = lazy { PhoneVerificationClient() }

    internal fun getRemoteApi(): HttpClient = remoteApi.value

    internal fun getJsonUtils(): JsonCodec = jsonUtils.value

    internal fun getKeypazVerifier(): KeypazVerifier = keypazVerifier.value

    internal fun getCipher(): StringCipher = cipher.value

    internal fun getVerificationService(): PhoneVerificationService = verificationService.value

    /**
     * No caching here, so each call yields a separate instance bound to the given Context.
     */
    internal fun getDeviceCheck(context: Context): DeviceCheck {
        return NetworkChecker(context)
    }

    internal fun getPhoneNumberReader(context: Context): TokenFetcher {
        return PhoneNumberReader(context)
    }
}
