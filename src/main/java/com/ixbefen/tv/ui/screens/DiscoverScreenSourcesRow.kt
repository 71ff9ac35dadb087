/*
 * Draws a one-line source picker for the discover list: a fixed label, then a strip of pill
 * buttons that scrolls sideways, one pill per (value, label) pair. Tapping a pill sends its value
 * to onSelectSource, and the pill whose value equals state.selectedSource is shown as selected.
 * The row runs inside a LazyItemScope, so it is placed as one item of an outer lazy list.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixbefen.tv.ui.DiscoverUiState
import com.ixbefen.tv.ui.components.TvPillButton
import com.ixbefen.tv.ui.theme.CeruColors

internal class DiscoverScreenSourcesRow(
  private val discoverSources: List<Pair<String, String>>,
  private val state: DiscoverUiState,
  private val onSelectSource: (String) -> Unit,
) {
  @Composable
  operator fun LazyItemScope.invoke() {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        text = "发现音源：",
        color = CeruColors.textSecondary,
        fontSize = 13.sp,
        softWrap = false,
        maxLines = 1,
      )
      Spacer(Modifier.width(8.dp))
      LazyRow(
        modifier = Modifier.weight(1f),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        items(
          items = discoverSources,
          key = { it.first },
        ) { (value, label) ->
          TvPillButton(
            text = label,
            onClick = { onSelectSource(value) },
            horizontalPadding = 13.dp,
            verticalPadding = 8.dp,
            selected = state.selectedSource == value,
          )
        }
      }
    }
  }
}
