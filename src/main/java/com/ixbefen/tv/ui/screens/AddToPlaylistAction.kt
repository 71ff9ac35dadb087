/*
 * Holds one song and an add-to-playlist callback, and passes that song to the callback on each
 * no-argument call.
 */
package com.ixbefen.tv.ui.screens

import com.ixbefen.tv.data.model.SongItem

internal class AddToPlaylistAction(
    private val onAddToPlaylist: (SongItem) -> Unit,
    private val song: SongItem,
) : Function0<Unit> {
    override fun invoke() {
        onAddToPlaylist(song)
    }
}
