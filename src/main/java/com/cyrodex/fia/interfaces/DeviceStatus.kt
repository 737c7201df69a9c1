/*
 * Device checks whose results become the OTP request flags.
 */
package com.cyrodex.fia.interfaces

internal interface DeviceStatus {
    fun isMobileDataConnected(): Boolean
    fun hasRequiredPermissions(): Boolean
    fun isWhatsappInstalled(): Boolean
}
