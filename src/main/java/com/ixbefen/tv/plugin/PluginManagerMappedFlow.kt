/*
 * Presents a flow of plugin entity lists as a flow of records; each collect call collects upstream
 * again through a new mapping collector.
 */
package com.ixbefen.tv.plugin

import com.ixbefen.tv.data.db.PluginEntity
import com.ixbefen.tv.data.model.PluginRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PluginManagerMappedFlow(
    private val upstream: Flow<List<PluginEntity>>,
    private val manager: PluginManager
) : Flow<List<PluginRecord>> {
    override suspend fun collect(collector: FlowCollector<List<PluginRecord>>) {
        upstream.collect(PluginManagerMapCollector(collector, manager))
    }
}
