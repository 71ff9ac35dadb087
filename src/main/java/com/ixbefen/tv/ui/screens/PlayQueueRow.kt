/*
 * Renders one row of the play queue on a TV screen. PlayQueueRow looks up the song at the given
 * index. It marks the row current when that index equals the playback state's current index. It
 * then wraps PlayQueueItemContent in a focusable surface whose click passes the index back to the
 * caller. The current row is tinted with the accent colour and shown selected, while other rows
 * use a dark translucent fill.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixbefen.tv.data.model.SongItem
import com.ixbefen.tv.player.PlaybackUiState
import com.ixbefen.tv.ui.components.AlbumArtwork
import com.ixbefen.tv.ui.components.TvFocusableSurface
import com.ixbefen.tv.ui.theme.CeruColors

@Composable
internal fun LazyItemScope.PlayQueueRow(
    index: Int,
    items: List<SongItem>,
    playback: PlaybackUiState,
    accentColor: Color,
    onPlayQueueIndex: (Int) -> Unit,
) {
    // Throws if index is outside items, so callers must pass a position within the list.
    val song = items[index]
    // The match is by position, not by song, so a song queued twice highlights only the copy at
    // the current index.
    val isCurrent = index == playback.currentIndex
    // The click lambda is remembered per callback and index, so the surface keeps the same
    // instance across recompositions until either changes. The current row uses the accent colour
    // at 22% alpha.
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

@Composable
internal fun PlayQueueItemContent(
    index: Int,
    isCurrent: Boolean,
    accentColor: Color,
    song: SongItem,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Positions are shown 1-based, so index 0 displays as
        // "1". A fixed 26dp width keeps the thumbnails aligned
        // for numbers up to two or three digits.
        Text("${index + 1}", color = if (isCurrent) accentColor else CeruColors.textSecondary, fontSize = 13.sp, modifier = Modifier.width(26.dp))
        // A small 36dp thumbnail with an 8dp corner radius.
        AlbumArtwork(song.img, Modifier.size(36.dp), 8.dp, 100)
        Spacer(Modifier.width(12.dp))
        // The weight gives the title and singer all the
        // remaining width, so they ellipsize instead of
        // overflowing.
        Column(Modifier.weight(1f)) {
            Text(song.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Dimmed to 70% white so the singer reads below the bold title.
            Text(song.singer, color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
