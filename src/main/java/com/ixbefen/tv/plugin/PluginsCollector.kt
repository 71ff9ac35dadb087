/*
 * Publishes each emitted record list into the manager's _plugins state, replacing the previous
 * value.
 */
package com.ixbefen.tv.plugin

import com.ixbefen.tv.data.model.PluginRecord
import kotlinx.coroutines.flow.FlowCollector

class PluginsCollector(
    private val manager: PluginManager
) : FlowCollector<List<PluginRecord>> {
    override suspend fun emit(value: List<PluginRecord>) {
        manager._plugins.value = value
    }
}
