/*
 * Holds three permission flags; only the WhatsApp flag is immutable after construction.
 */
package com.cyrodex.fia.objects

internal data class FIASettings(
    var withNetworkPermission: Boolean,
    var withMiscallPermission: Boolean,
    val withWhatsappPermission: Boolean,
)
