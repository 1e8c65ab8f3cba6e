/*
 * Stores the new home wallpaper URI and confirms it with a short toast, treating an empty URI as a
 * reset.
 */
package com.alrevel.device_rental

import android.app.Application
import android.widget.Toast

fun MainViewModel.reportWallpaperSet(uri: String, context: Application) {
    homeWallpaperUri.value = uri
    Toast.makeText(context, if (uri.isEmpty()) "Wallpaper reset" else "Home screen wallpaper updated", Toast.LENGTH_SHORT).show()
}
