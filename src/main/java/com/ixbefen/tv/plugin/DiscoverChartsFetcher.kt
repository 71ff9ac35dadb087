/*
 * Fetches chart playlist summaries for one plugin and source by delegating to the manager's
 * runtime each time it is invoked.
 */
package com.ixbefen.tv.plugin

import com.ixbefen.tv.data.model.PlaylistSummary
import com.ixbefen.tv.data.model.PluginRecord

class DiscoverChartsFetcher(
    private val manager: PluginManager,
    private val plugin: PluginRecord,
    private val sourceId: String
) {
    suspend operator fun invoke(): List<PlaylistSummary> {
        return manager.runtime.getPluginCharts(plugin.id, sourceId)
    }
}
