/*
 * Draws one favorites row. The song at index is always shown with isFavorite true, is marked
 * active when its unique key equals currentSongKey, and gets play, toggle and add-to-playlist
 * actions bound to it.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixbefen.tv.data.model.SongItem
import com.ixbefen.tv.ui.components.TvSongRow

@Composable
internal fun LazyItemScope.LibraryScreenFavoriteRowItem(
    index: Int,
    items: List<SongItem>,
    favorites: List<SongItem>,
    currentSongKey: String?,
    onPlaySong: (SongItem, List<SongItem>) -> Unit,
    onToggleFavorite: (SongItem) -> Unit,
    onAddToPlaylist: (SongItem) -> Unit,
) {
    val song = items[index]
    // Play queues the favorites list rather than items; remember keeps each lambda stable until
    // one of its keys changes.
    val onPlay = remember(onPlaySong, song, favorites) { { onPlaySong(song, favorites) } }
    val onToggleFavoriteAction =
        remember(onToggleFavorite, song) { { onToggleFavorite(song) } }
    val onAddToPlaylistAction =
        remember(onAddToPlaylist, song) { { onAddToPlaylist(song) } }
    TvSongRow(
        index = index,
        song = song,
        isActive = song.uniqueKey == currentSongKey,
        isFavorite = true,
        onPlay = onPlay,
        onToggleFavorite = onToggleFavoriteAction,
        onAddToPlaylist = onAddToPlaylistAction,
    )
}
