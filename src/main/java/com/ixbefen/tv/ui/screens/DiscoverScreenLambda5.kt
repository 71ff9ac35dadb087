package com.ixbefen.tv.ui.screens

import androidx.compose.runtime.Composer
import com.ixbefen.tv.data.model.PluginRecord
import com.ixbefen.tv.data.model.SongItem
import com.ixbefen.tv.ui.DiscoverUiState

// Holds the screen arguments and forwards them, together with the composer,
// to discoverScreenContent5.
class DiscoverScreenLambda5(
  private val state: DiscoverUiState,
  private val songs: List<SongItem>,
  private val record: PluginRecord?,
  private val sources: List<Pair<String, String>>,
  private val query: String,
  private val selectedIds: Set<String>,
  private val onPlay: (SongItem) -> Unit,
  private val onRemove: (SongItem) -> Unit,
  private val onRefresh: () -> Unit,
  private val onSelect: (String) -> Unit,
  private val onToggle: () -> Unit,
  private val onSearch: (String, String?) -> Unit,
  private val onFilter: (String) -> Unit,
  private val onSort: (String) -> Unit,
  private val onClear: () -> Unit,
  private val changed: Int,
  private val changed1: Int,
) : (Composer, Int) -> Unit {
  /**
   * Argument order must match discoverScreenContent5's parameters. Neighbours like onRefresh,
   * onToggle and onClear share the type () -> Unit, so a swap still compiles. changed, changed1
   * and force are passed on unchanged.
   */
  override fun invoke(composer: Composer, force: Int) {
    discoverScreenContent5(
      state, songs, record, sources, query, selectedIds,
      onPlay, onRemove, onRefresh, onSelect,
      onToggle, onSearch, onFilter, onSort, onClear,
      changed, changed1, composer, force,
    )
  }
}
