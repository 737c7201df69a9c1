/*
 * A serializable pairing of a gateway number with its display name.
 */
package com.cyrodex.fia.objects

import kotlinx.serialization.Serializable

@Serializable
data class OtpGateway(
        val number: Int,
        val name: String
)
