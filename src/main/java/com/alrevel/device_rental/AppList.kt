/*
 * Wraps a list of AppInfo entries in one data holder.
 */
package com.alrevel.device_rental

data class AppList(val apps: List<AppInfo>)
