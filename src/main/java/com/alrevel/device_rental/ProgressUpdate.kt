/*
 * Stores the given download progress in the view model unchanged.
 */
package com.alrevel.device_rental

fun MainViewModel.updateDownloadProgress(progress: Float) {
    downloadProgress.value = progress
}
