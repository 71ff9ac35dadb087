/*
 * Immutable search-screen state whose defaults form the initial state: the selected source is
 * "all" and the hot-word and result lists start empty.
 */
package com.ixbefen.tv.ui

import com.ixbefen.tv.data.model.SongItem

data class SearchUiState(
    val keyword: String = "",
    val selectedSource: String = "all",
    val hotWords: List<String> = emptyList(),
    val results: List<SongItem> = emptyList(),
    val isSearching: Boolean = false,
    val hasSearched: Boolean = false,
)
