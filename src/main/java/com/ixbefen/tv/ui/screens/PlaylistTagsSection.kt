/*
 * Shows a section header labelled with the active source, then a horizontal row of pill buttons,
 * one for each tag in PLAYLIST_TAGS. Clicking a pill only reports its tag through onSelectTag. The
 * highlight moves only once the caller's state carries the new selectedTag.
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
import com.ixbefen.tv.ui.DiscoverUiState
import com.ixbefen.tv.ui.components.TvPillButton

@Composable
internal fun LazyItemScope.PlaylistTagsSection(
    activeSourceLabel: String,
    state: DiscoverUiState,
    onSelectTag: (String) -> Unit
) {
    SectionHeader("歌单广场", "$activeSourceLabel 精选歌单")
    Spacer(Modifier.height(10.dp))
    LazyRow(
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // No key is given, so each pill is identified by its position in PLAYLIST_TAGS.
        items(PLAYLIST_TAGS) { tag ->
            TvPillButton(
                text = tag,
                selected = state.selectedTag == tag,
                onClick = { onSelectTag(tag) }
            )
        }
    }
}
