/*
 * Holds an app's name, package name and category, default Others.
 */
package com.alrevel.device_rental

data class AppInfo(
    val name: String,
    val packageName: String,
    val category: String = "Others"
)
