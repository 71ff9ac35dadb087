/*
 * Holds one song and a favorite-toggle callback, and passes that song to the callback on each
 * no-argument call.
 */
package com.ixbefen.tv.ui.screens

import com.ixbefen.tv.data.model.SongItem

internal class ToggleFavoriteAction(
    private val onToggleFavorite: (SongItem) -> Unit,
    private val song: SongItem,
) : Function0<Unit> {
    override fun invoke() {
        onToggleFavorite(song)
    }
}
