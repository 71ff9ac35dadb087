/*
 * Shows a section header labelled with the active source, then a horizontally scrolling row of
 * chart playlist cards taken from state.charts. Selecting a card hands that playlist to
 * onOpenPlaylist. As a LazyItemScope extension, it can only be called inside an item of a lazy
 * list.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixbefen.tv.data.model.PlaylistSummary
import com.ixbefen.tv.ui.DiscoverUiState

@Composable
internal fun LazyItemScope.ChartsSection(
    activeSourceLabel: String,
    state: DiscoverUiState,
    onOpenPlaylist: (PlaylistSummary) -> Unit
) {
    SectionHeader("热门排行榜", "$activeSourceLabel 官方音乐榜单")
    Spacer(Modifier.height(10.dp))
    LazyRow(
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The key joins source and id, so equal ids from different sources stay distinct. Compose
        // rejects duplicate keys, so two charts that share both source and id would fail.
        items(state.charts, key = { "${it.source}_${it.id}" }) { playlist ->
            PlaylistCard(playlist, width = 166) {
                onOpenPlaylist(playlist)
            }
        }
    }
}
