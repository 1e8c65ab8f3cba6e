/*
 * Serializable account record of username, password and a mutable integer time.
 */
package com.alrevel.device_rental

import kotlinx.serialization.Serializable

@Serializable
data class Account(
    val username: String,
    val password: String,
    var time: Int
)
