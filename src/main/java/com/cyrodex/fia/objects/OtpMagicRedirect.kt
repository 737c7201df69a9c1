/*
 * Four redirect modes, with no fields or behavior of their own.
 */
package com.cyrodex.fia.objects

enum class OtpMagicRedirect {
    AUTO,
    WHATSAPP_NORMAL,
    WHATSAPP_BUSINESS,
    MANUAL
}
