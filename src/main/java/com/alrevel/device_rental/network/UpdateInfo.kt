/*
 * Serializable version code, version name and download URL; the property names double as the
 * serialized keys.
 */
package com.alrevel.device_rental.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateInfo(
    val version_code: Long,
    val version_name: String,
    val download_url: String
)
