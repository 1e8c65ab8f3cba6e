/*
 * Replaces the view model's installed app list with the given list.
 */
package com.alrevel.device_rental

fun MainViewModel.publishInstalledApps(apps: List<AppInfo>) {
    installedApps.value = apps
}
