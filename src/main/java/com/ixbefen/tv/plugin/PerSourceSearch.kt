/*
 * Forwards one source's search to the runtime under the plugin's id, with no loading or timeout
 * step.
 */
package com.ixbefen.tv.plugin

import com.ixbefen.tv.data.model.PluginRecord
import com.ixbefen.tv.data.model.SongItem

internal suspend fun PluginManager.perSourceSearch(
    plugin: PluginRecord,
    sid: String,
    keyword: String,
    perSourceLimit: Int
): List<SongItem> {
    return runtime.searchTracks(plugin.id, sid, keyword, perSourceLimit)
}
