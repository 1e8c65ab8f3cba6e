/*
 * Replaces the view model's deep-freeze app list with the loaded list.
 */
package com.alrevel.device_rental

fun MainViewModel.publishDeepFreezeApps(loadedApps: List<AppInfo>) {
    deepFreezeApps.value = loadedApps
}
