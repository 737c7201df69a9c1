/*
 * Kinds of phone verification that the OTP flow distinguishes.
 */
package com.cyrodex.fia.objects

enum class OtpAuthType {
    HE,
    Miscall,
    SMS,
    Whatsapp,
    MagicOtp,
    MagicLink,
    Voice,
}
