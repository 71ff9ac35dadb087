/*
 * Searches one plugin source after making sure its plugin is loaded, and bounds the search with a
 * timeout.
 */
package com.ixbefen.tv.plugin

import com.ixbefen.tv.data.model.PluginRecord
import com.ixbefen.tv.data.model.SongItem
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun PluginManager.loadAndSearchSource(
    plugin: PluginRecord,
    sid: String,
    keyword: String,
    perSourceLimit: Int
): List<SongItem> {
    // If the plugin fails to load, this returns an empty list before any search starts.
    if (!ensurePluginLoaded(plugin, false)) return emptyList()
    // A source that takes longer than 8 seconds contributes no results
    return withTimeoutOrNull(8000L) { perSourceSearch(plugin, sid, keyword, perSourceLimit) }
        ?: emptyList()
}
