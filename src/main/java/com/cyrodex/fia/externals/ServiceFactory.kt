/*
 * Hands out one lazily built WhatsApp launcher that all callers share, but builds a new
 * missed-call detector on each request, because every detector starts listening when constructed
 * and stops itself once.
 */
package com.cyrodex.fia.externals

import android.content.Context
import com.cyrodex.fia.interfaces.MagicLinkGateway
import com.cyrodex.fia.interfaces.TokenProvider

internal object ServiceFactory {

    private val lazyLauncher = lazy { createWhatsAppLauncher() }

    private val launcher: MagicLinkGateway
        get() = lazyLauncher.value

    private fun createWhatsAppLauncher() = WhatsAppLauncher()

    fun getMagicLinkLauncher(): MagicLinkGateway = launcher

    fun createMissedCallListener(context: Context): TokenProvider {
        return MissedCallDetector(context)
    }
}
