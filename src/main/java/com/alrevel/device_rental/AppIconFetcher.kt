package com.alrevel.device_rental

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.LruCache
import androidx.core.graphics.createBitmap
import androidx.core.graphics.drawable.toDrawable
import coil.ImageLoader
import coil.decode.DataSource
import coil.fetch.DrawableResult
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.request.Options

/**
 * Custom Coil Fetcher that loads app icons directly from PackageManager.
 */
class AppIconFetcher(
    private val packageName: String,
    private val context: Context
) : Fetcher {

    companion object {
        private const val ICON_SIZE = 128
        /**
         * Holds up to 500 bitmaps keyed by package name; with no sizeOf override each entry counts
         * as one, whatever its pixel size.
         */
        private val iconCache = LruCache<String, Bitmap>(500) // Max 500 items
    }

    override suspend fun fetch(): FetchResult? {
        // Check cache first
        iconCache.get(packageName)?.let { cachedIcon ->
            return DrawableResult(
                drawable = cachedIcon.toDrawable(context.resources),
                isSampled = false,
                dataSource = DataSource.MEMORY
            )
        }

        // Stays null if the lookup or conversion throws, so Coil gets null for an unknown package.
        var result: FetchResult? = null
        try {
            // Direct load from PackageManager
            val drawable = context.packageManager.getApplicationIcon(packageName)
            val bitmap = drawableToBitmap(drawable)
            // Store in cache
            iconCache.put(packageName, bitmap)
            // Fresh loads are reported as DISK and cache hits as MEMORY.
            result = DrawableResult(
                drawable = bitmap.toDrawable(context.resources),
                isSampled = false,
                dataSource = DataSource.DISK
            )
        } catch (e: Exception) {
            // App not found or icon couldn't be retrieved
        }
        return result
    }

    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        // A bitmap-backed icon at or under 128 on both sides is returned unscaled, so it can be
        // smaller than 128 by 128; a 192 by 192 one is scaled down to 128 by 128.
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            // Optimization: if the drawable is already a bitmap of the desired size or smaller, just use it
            if (drawable.bitmap.width <= ICON_SIZE && drawable.bitmap.height <= ICON_SIZE) {
                return drawable.bitmap
            }
            return Bitmap.createScaledBitmap(drawable.bitmap, ICON_SIZE, ICON_SIZE, true)
        }

        // Icons that report no intrinsic size, such as -1, are drawn at 128; otherwise each side
        // is capped at 128, so 200 by 100 becomes 128 by 100.
        val width = if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
            minOf(drawable.intrinsicWidth, ICON_SIZE)
        } else {
            ICON_SIZE
        }
        
        val height = if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
            minOf(drawable.intrinsicHeight, ICON_SIZE)
        } else {
            ICON_SIZE
        }
        
        val bitmap = createBitmap(width, height)
        
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        
        // Scale to exactly ICON_SIZE x ICON_SIZE
        return if (bitmap.width == ICON_SIZE && bitmap.height == ICON_SIZE) {
            bitmap
        } else {
            Bitmap.createScaledBitmap(bitmap, ICON_SIZE, ICON_SIZE, true)
        }
    }

    // Factory to create instances of AppIconFetcher
    class Factory(private val context: Context) : Fetcher.Factory<Uri> {
        override fun create(data: Uri, options: Options, imageLoader: ImageLoader): Fetcher? {
            // Returning null for other schemes leaves the URI to Coil's other fetchers.
            if (data.scheme != "appicon") return null
            val packageName = data.authority ?: return null
            return AppIconFetcher(packageName, context)
        }
    }
}
