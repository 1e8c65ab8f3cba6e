/*
 * Loads a portrait video URI into its player and prepares it; an empty URI leaves the player
 * unchanged.
 */
package com.alrevel.device_rental

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

fun setPortraitMedia(verticalUri: String, portraitPlayer: ExoPlayer) {
    if (verticalUri.isNotEmpty()) {
        val mediaItem = MediaItem.fromUri(verticalUri)
        portraitPlayer.setMediaItem(mediaItem)
        portraitPlayer.prepare()
    }
}
