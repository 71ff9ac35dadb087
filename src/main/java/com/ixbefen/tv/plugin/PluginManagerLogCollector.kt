/*
 * Forwards each plugin log entry emitted by a flow into the manager's log through appendLog.
 */
package com.ixbefen.tv.plugin

import com.ixbefen.tv.data.model.PluginLogEntry
import kotlinx.coroutines.flow.FlowCollector

class PluginManagerLogCollector(
    private val manager: PluginManager
) : FlowCollector<PluginLogEntry> {
    override suspend fun emit(value: PluginLogEntry) {
        manager.appendLog(value)
    }
}
