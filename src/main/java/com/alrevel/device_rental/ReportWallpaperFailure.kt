/*
 * Shows a long toast with the exception's message when setting the wallpaper fails.
 */
package com.alrevel.device_rental

import android.app.Application
import android.widget.Toast

fun MainViewModel.reportWallpaperFailure(context: Application, e: Exception) {
    Toast.makeText(context, "Failed to set wallpaper: ${e.message}", Toast.LENGTH_LONG).show()
}
