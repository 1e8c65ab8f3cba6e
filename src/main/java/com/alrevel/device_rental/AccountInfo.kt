/*
 * Immutable account snapshot with the same fields as Account, without serialization.
 */
package com.alrevel.device_rental

data class AccountInfo(
    val username: String,
    val password: String,
    val time: Int
)
