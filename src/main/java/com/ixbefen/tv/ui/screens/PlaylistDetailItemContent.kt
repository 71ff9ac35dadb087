/*
 * Builds one TvSongRow for the entry at a given index, flagging it active or favourite by
 * comparing its uniqueKey with the current key and the favourite set, and binding each callback to
 * that entry.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixbefen.tv.data.model.SongItem
import com.ixbefen.tv.ui.components.TvSongRow

/** Renders one song row of the playlist detail list, marking the playing and favourite songs. */
private class PlaylistDetailItemContent(
    val items: List<SongItem>,
    val currentSongKey: String?,
    val favoriteKeys: Set<String>,
    val onPlaySong: (SongItem, List<SongItem>) -> Unit,
    val songs: List<SongItem>,
    val onToggleFavorite: (SongItem) -> Unit,
    val onAddToPlaylist: (SongItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items or this throws.
        val item = items[index]
        val isCurrent = item.uniqueKey == currentSongKey
        val isFavorite = favoriteKeys.contains(item.uniqueKey)
        // Keyed remember keeps the same lambda across recompositions until the callback, item or
        // songs changes; playing hands over songs, not items, with the tapped song.
        val onPlay = remember(onPlaySong, item, songs) { { onPlaySong(item, songs) } }
        // Same keying, without songs, since only the item is passed.
        val onToggle = remember(onToggleFavorite, item) { { onToggleFavorite(item) } }
        val onAdd = remember(onAddToPlaylist, item) { { onAddToPlaylist(item) } }

        TvSongRow(
            index  = index,
            song = item,
            isActive = isCurrent,
            isFavorite = isFavorite,
            onPlay = onPlay,
            onToggleFavorite = onToggle,
            onAddToPlaylist = onAdd
        )
    }

}
