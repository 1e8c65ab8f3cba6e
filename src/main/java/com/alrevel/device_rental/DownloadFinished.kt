/*
 * Ends a download by clearing the downloading flag. On DownloadManager success it fills progress
 * and rechecks the local APK; otherwise it reports failure.
 */
package com.alrevel.device_rental

import android.app.DownloadManager

fun MainViewModel.onDownloadFinished(status: Int) {
    isDownloading.value = false
    if (status == DownloadManager.STATUS_SUCCESSFUL) {
        downloadProgress.value = 1.0f
        updateStatusMessage.value = "Download Complete. APK is ready."
        checkLocalApk()
    } else {
        updateStatusMessage.value = "Download Failed. Please try again."
    }
}
