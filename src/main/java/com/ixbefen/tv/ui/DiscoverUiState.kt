/*
 * Holds one immutable snapshot of the discover screen: chosen source and tag, chart and playlist
 * lists, an opened playlist with its songs, loading flags and an error.
 */
package com.ixbefen.tv.ui

import com.ixbefen.tv.data.model.PlaylistSummary
import com.ixbefen.tv.data.model.SongItem

/**
 * Every field has a default, so the no-argument constructor gives an empty state with no error and
 * neither loading flag set.
 */
data class DiscoverUiState(
    val selectedSource: String = "wy",
    val charts: List<PlaylistSummary> = emptyList(),
    val playlists: List<PlaylistSummary> = emptyList(),
    val selectedTag: String = "全部",
    val isLoading: Boolean = false,
    val openedPlaylist: PlaylistSummary? = null,
    val openedPlaylistSongs: List<SongItem> = emptyList(),
    val error: String? = null,
    val isLoadingDetail: Boolean = false
)
