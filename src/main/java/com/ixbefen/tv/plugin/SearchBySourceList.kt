/*
 * Searches one source directly through the runtime, without the load check or timeout that
 * loadAndSearchSource adds.
 */
package com.ixbefen.tv.plugin

import com.ixbefen.tv.data.model.PluginRecord
import com.ixbefen.tv.data.model.SongItem

suspend fun PluginManager.searchBySourceList(
    plugin: PluginRecord,
    sourceId: String,
    keyword: String,
    limit: Int
): List<SongItem> {
    return runtime.searchTracks(plugin.id, sourceId, keyword, limit)
}
