/*
 * Converts each emitted list of plugin database entities into records with the manager's toRecord,
 * then passes it to the downstream collector.
 */
package com.ixbefen.tv.plugin

import com.ixbefen.tv.data.db.PluginEntity
import com.ixbefen.tv.data.model.PluginRecord
import kotlinx.coroutines.flow.FlowCollector

class PluginManagerMapCollector(
    private val collector: FlowCollector<List<PluginRecord>>,
    private val manager: PluginManager
) : FlowCollector<List<PluginEntity>> {
    override suspend fun emit(value: List<PluginEntity>) {
        collector.emit(value.map(manager::toRecord))
    }
}
