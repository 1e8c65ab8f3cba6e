/*
 * Replaces the view model's pinned app list with the loaded list.
 */
package com.alrevel.device_rental

fun MainViewModel.publishPinnedApps(loadedApps: List<AppInfo>) {
    pinnedApps.value = loadedApps
}
