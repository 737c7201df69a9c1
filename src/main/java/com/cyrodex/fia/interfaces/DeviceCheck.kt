/*
 * Answers three yes-or-no questions about the device's connectivity, permissions and installed
 * apps.
 */
package com.cyrodex.fia.interfaces

interface DeviceCheck {
    fun isMobileDataConnected(): Boolean
    fun hasRequiredPermissions(): Boolean
    fun isWhatsappInstalled(): Boolean
}
