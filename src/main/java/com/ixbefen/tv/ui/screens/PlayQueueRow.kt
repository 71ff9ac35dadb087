package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.ixbefen.tv.data.model.SongItem
import com.ixbefen.tv.player.PlaybackUiState
import com.ixbefen.tv.ui.components.TvFocusableSurface

@Composable
internal fun LazyItemScope.PlayQueueRow(
    index: Int,
    items: List<SongItem>,
    playback: PlaybackUiState,
    accentColor: Color,
    onPlayQueueIndex: (Int) -> Unit,
) {
    // The caller must pass an index within items, or this throws.
    val song = items[index]
    // Rows are matched by position only, so a song queued twice highlights just the playing slot.
    val isCurrent = index == playback.currentIndex
    TvFocusableSurface(
        onClick = remember(onPlayQueueIndex, index) { { onPlayQueueIndex(index) } },
        modifier = Modifier.fillMaxWidth(),
        containerColor = if (isCurrent) accentColor.copy(alpha = 0.22f) else Color(0x66101B30),
        selected = isCurrent,
        focusedScale = 1.015f,
    ) {
        PlayQueueItemContent(
            index = index,
            isCurrent = isCurrent,
            accentColor = accentColor,
            song = song,
        )
    }
}
