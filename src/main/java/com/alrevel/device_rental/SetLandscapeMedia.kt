/*
 * Loads a landscape video URI into its player and prepares it; an empty URI leaves the player
 * unchanged.
 */
package com.alrevel.device_rental

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

fun setLandscapeMedia(horizontalUri: String, landscapePlayer: ExoPlayer) {
    if (horizontalUri.isNotEmpty()) {
        val mediaItem = MediaItem.fromUri(horizontalUri)
        landscapePlayer.setMediaItem(mediaItem)
        landscapePlayer.prepare()
    }
}
