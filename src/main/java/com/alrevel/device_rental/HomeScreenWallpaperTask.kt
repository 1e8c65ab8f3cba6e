/*
 * Sets or clears the home screen wallpaper on the IO dispatcher and records the chosen uri in
 * prefs. It then switches to the main dispatcher to report the result through reportWallpaperSet
 * or reportWallpaperFailure.
 */
package com.alrevel.device_rental

import android.app.Application
import android.app.WallpaperManager
import android.net.Uri
import androidx.core.content.edit
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun MainViewModel.setHomeScreenWallpaper(
    uri: String,
    wallpaperManager: WallpaperManager,
    context: Application
) {
    viewModelScope.launch(Dispatchers.IO) {
        try {
            // An empty uri resets the wallpaper to the system default
            if (uri.isEmpty()) {
                wallpaperManager.clear()
            } else {
                val parsedUri = Uri.parse(uri)
                val inputStream = context.contentResolver.openInputStream(parsedUri)
                inputStream.use { wallpaperManager.setStream(it) }
            }
            // Save state
            prefs.edit { putString("home_wallpaper_uri", uri) }

            // Reached only when the wallpaper call did not throw, so the saved uri matches what
            // was applied; an empty uri is saved as well.
            withContext(Dispatchers.Main) {
                reportWallpaperSet(uri, context)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                reportWallpaperFailure(context, e)
            }
        }
    }
}
