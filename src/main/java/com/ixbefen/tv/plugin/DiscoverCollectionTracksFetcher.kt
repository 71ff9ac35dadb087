/*
 * Loads the songs of one playlist or chart summary through the manager's plugin runtime each time
 * it is invoked.
 */
package com.ixbefen.tv.plugin

import com.ixbefen.tv.data.model.PlaylistSummary
import com.ixbefen.tv.data.model.PluginRecord
import com.ixbefen.tv.data.model.SongItem

class DiscoverCollectionTracksFetcher(
    private val manager: PluginManager,
    private val plugin: PluginRecord,
    private val summary: PlaylistSummary
) {
    suspend operator fun invoke(): List<SongItem> {
        // The source, id and chart flag all come from the captured summary.
        return manager.runtime.getPluginCollectionTracks(
            plugin.id,
            summary.source,
            summary.id,
            summary.isChart
        )
    }
}
