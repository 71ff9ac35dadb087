package com.ixbefen.tv.player

import com.ixbefen.tv.data.model.LyricLine
import com.ixbefen.tv.data.model.PlayMode
import com.ixbefen.tv.data.model.SongItem

data class PlaybackUiState(
    val currentSong: SongItem? = null,
    val queue: List<SongItem> = emptyList(),
    val currentIndex: Int = -1,
    val isPlaying: Boolean = false,
    val isLoading: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val activeQuality: String = "320k",
    val activeSource: String = "",
    val playMode: PlayMode = PlayMode.LIST_LOOP,
    val lyrics: List<LyricLine> = emptyList(),
    val activeLyricIndex: Int = -1,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
)
