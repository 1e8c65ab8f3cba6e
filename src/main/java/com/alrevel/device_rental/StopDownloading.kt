/*
 * Clears only the downloading flag, leaving progress and status untouched.
 */
package com.alrevel.device_rental

fun MainViewModel.stopDownloading() {
    isDownloading.value = false
}
