package com.alrevel.device_rental

/**
 * Replaces the whole list at once instead of editing it.
 */
private fun MainViewModel.publishDeepFreezeApps(loadedApps: List<AppInfo>) {
    deepFreezeApps.value = loadedApps
}
