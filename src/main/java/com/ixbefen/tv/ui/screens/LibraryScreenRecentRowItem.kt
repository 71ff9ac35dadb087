/*
 * Draws one song row from items at index. The row is marked active when its unique key equals
 * currentSongKey and favorite when favoriteKeys contains that key. Its play, favorite-toggle and
 * add-to-playlist actions are bound to that song.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixbefen.tv.data.model.SongItem
import com.ixbefen.tv.ui.components.TvSongRow

@Composable
internal fun LazyItemScope.LibraryScreenRecentRowItem(
    index: Int,
    items: List<SongItem>,
    recentPlays: List<SongItem>,
    currentSongKey: String?,
    favoriteKeys: Set<String>,
    onPlaySong: (SongItem, List<SongItem>) -> Unit,
    onToggleFavorite: (SongItem) -> Unit,
    onAddToPlaylist: (SongItem) -> Unit,
) {
    val song = items[index]
    // Play hands recentPlays, not items, to onPlaySong as the queue; the list is a remember key,
    // so a new list yields a new lambda.
    val onPlay = remember(onPlaySong, song, recentPlays) { { onPlaySong(song, recentPlays) } }
    val onToggleFavoriteAction =
        remember(onToggleFavorite, song) { { onToggleFavorite(song) } }
    val onAddToPlaylistAction =
        remember(onAddToPlaylist, song) { { onAddToPlaylist(song) } }
    TvSongRow(
        index = index,
        song = song,
        isActive = song.uniqueKey == currentSongKey,
        isFavorite = favoriteKeys.contains(song.uniqueKey),
        onPlay = onPlay,
        onToggleFavorite = onToggleFavoriteAction,
        onAddToPlaylist = onAddToPlaylistAction,
    )
}
