package com.cyrodex.fia.objects

/**
 * One selectable OTP gateway, matched in pick by its number.
 */
data class OtpGateway(
        val number: Int,
        val name: String
)
