package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.ixbefen.tv.data.model.SongItem
import com.ixbefen.tv.ui.SearchUiState
import com.ixbefen.tv.ui.components.TvSongRow

class IndexedItemContent(
    private val items: List<SongItem>,
    private val currentSongKey: String?,
    private val favoriteKeys: Set<String>,
    private val onPlaySong: (SongItem, List<SongItem>) -> Unit,
    private val state: SearchUiState,
    private val onToggleFavorite: (SongItem) -> Unit,
    private val onAddToPlaylist: (SongItem) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        var dirty = changed
        // Same encoding as elsewhere: 4/2 for scope, 32/16 for index, and 0 when the caller could
        // not tell.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip when no argument changed and the composer allows skipping
        if ((dirty and 0x93) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)",
                )
            }
            // Selection and favorite both match on uniqueKey, so songs sharing a key show the same
            // marks.
            val song = items[index]
            composer.startReplaceGroup(1215217021)
            val isSelected = song.uniqueKey == currentSongKey
            val isFavorite = favoriteKeys.contains(song.uniqueKey)
            composer.startReplaceGroup(1147587011)
            // The play handler also depends on state because it reads results from it when
            // clicked.
            val invalid =
                composer.changed(onPlaySong) or composer.changedInstance(song) or composer.changedInstance(
                    state,
                )
            var onClick = composer.rememberedValue()
            if (invalid || onClick == Composer.Empty) {
                onClick = PlaySongAction(onPlaySong, song, state)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            // Each handler has its own group so its remembered slot keeps a fixed position.
            composer.startReplaceGroup(1147589562)
            val invalid2 = composer.changed(onToggleFavorite) or composer.changedInstance(song)
            var onFavoriteClick = composer.rememberedValue()
            if (invalid2 || onFavoriteClick == Composer.Empty) {
                onFavoriteClick = ToggleFavoriteAction(onToggleFavorite, song)
                composer.updateRememberedValue(onFavoriteClick)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1147591801)
            val invalid3 = composer.changed(onAddToPlaylist) or composer.changedInstance(song)
            var onPlaylistClick = composer.rememberedValue()
            if (invalid3 || onPlaylistClick == Composer.Empty) {
                onPlaylistClick = AddToPlaylistAction(onAddToPlaylist, song)
                composer.updateRememberedValue(onPlaylistClick)
            }
            composer.endReplaceGroup()
            // Passes index's change bits on as the first argument. Bits 4-6 move to 1-3, so dirty
            // 32 gives 4 (changed). Song's stability flag goes in the next slot.
            TvSongRow(
                index,
                song,
                isSelected,
                isFavorite,
                onClick as () -> Unit,
                onFavoriteClick as () -> Unit,
                onPlaylistClick as () -> Unit,
                composer,
                (((dirty and 0x7e) shr 3) and 0xe) or (SongItem.`$stable` shl 3),
                0,
            )
            // Ends the group begun before isSelected; it must pair with that start.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
