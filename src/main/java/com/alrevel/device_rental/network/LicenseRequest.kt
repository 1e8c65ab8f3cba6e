/*
 * JSON body for license verification; property names are the wire field names.
 */
package com.alrevel.device_rental.network

import kotlinx.serialization.Serializable

@Serializable
data class LicenseRequest(
    val license_key: String,
    val fingerprint: String
)
