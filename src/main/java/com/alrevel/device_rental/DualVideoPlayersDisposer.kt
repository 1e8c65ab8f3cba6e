/*
 * Frees both ExoPlayers together when the Compose effect that returns this object is disposed.
 */
package com.alrevel.device_rental

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class DualVideoPlayersDisposer(
    private val portraitPlayer: ExoPlayer, private val landscapePlayer: ExoPlayer
) : DisposableEffectResult {

    override fun dispose() {
        // A released player cannot be used again.
        portraitPlayer.release()
        landscapePlayer.release()
    }

}
