/*
 * Draws one lazy-list row for a local playlist. The element at the index is cast to a playlist,
 * and its name is shown in a rounded focusable surface whose click opens that playlist.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import com.ixbefen.tv.data.db.LocalPlaylistEntity
import com.ixbefen.tv.ui.components.TvFocusableSurface

internal class LibraryPlaylistItem(
    private val items: List<Any?>,
    private val onOpenLocalPlaylist: (LocalPlaylistEntity) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        // Every element at this index must be a LocalPlaylistEntity, or the cast throws.
        val localPlaylist = items[index] as LocalPlaylistEntity
        // The click lambda is rebuilt only when the callback or the playlist changes, so
        // recompositions reuse the same lambda.
        val onClick = remember(onOpenLocalPlaylist, localPlaylist) {
            val result: () -> Unit = { onOpenLocalPlaylist(localPlaylist) }
            result
        }
        val modifier = Modifier.fillMaxWidth()
        TvFocusableSurface(
            onClick,
            modifier,
            RoundedCornerShape(14.dp)
        ) {
            Text(text = localPlaylist.name)
        }
    }
}
