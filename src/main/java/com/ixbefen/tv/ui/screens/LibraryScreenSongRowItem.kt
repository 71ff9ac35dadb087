/*
 * Draws one song row with play and favorite-toggle actions only, since no add-to-playlist action
 * is passed to TvSongRow. Active and favorite flags come from comparing the song's unique key with
 * currentSongKey and favoriteKeys.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixbefen.tv.data.model.SongItem
import com.ixbefen.tv.ui.components.TvSongRow

@Composable
internal fun LazyItemScope.LibraryScreenSongRowItem(
    index: Int,
    items: List<SongItem>,
    openedLocalPlaylistSongs: List<SongItem>,
    currentSongKey: String?,
    favoriteKeys: Set<String>,
    onPlaySong: (SongItem, List<SongItem>) -> Unit,
    onToggleFavorite: (SongItem) -> Unit,
) {
    val song = items[index]
    // Play passes openedLocalPlaylistSongs as the queue, so the remembered lambda is rebuilt when
    // that list, the song or the callback changes.
    val onPlay =
        remember(
            onPlaySong,
            song,
            openedLocalPlaylistSongs,
        ) { { onPlaySong(song, openedLocalPlaylistSongs) } }
    val onToggleFavoriteAction =
        remember(onToggleFavorite, song) { { onToggleFavorite(song) } }
    TvSongRow(
        index = index,
        song = song,
        isActive = song.uniqueKey == currentSongKey,
        isFavorite = favoriteKeys.contains(song.uniqueKey),
        onPlay = onPlay,
        onToggleFavorite = onToggleFavoriteAction,
    )
}
