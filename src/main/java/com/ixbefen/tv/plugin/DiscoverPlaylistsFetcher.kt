/*
 * Fetches playlist summaries for one plugin, source and tag by delegating to the manager's runtime
 * each time it is invoked.
 */
package com.ixbefen.tv.plugin

import com.ixbefen.tv.data.model.PlaylistSummary
import com.ixbefen.tv.data.model.PluginRecord

class DiscoverPlaylistsFetcher(
    private val manager: PluginManager,
    private val plugin: PluginRecord,
    private val sourceId: String,
    private val tag: String
) {
    suspend operator fun invoke(): List<PlaylistSummary> {
        return manager.runtime.getPluginPlaylists(plugin.id, sourceId, tag)
    }
}
