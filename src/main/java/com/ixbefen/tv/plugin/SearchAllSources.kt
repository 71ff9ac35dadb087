/*
 * Runs every target's search concurrently and waits for all of them.
 */
package com.ixbefen.tv.plugin

import com.ixbefen.tv.data.model.PluginRecord
import com.ixbefen.tv.data.model.SongItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun PluginManager.searchAllSources(
    targets: List<Pair<PluginRecord, String>>,
    keyword: String,
    perSourceLimit: Int
): List<List<SongItem>> = coroutineScope {
    // awaitAll keeps target order, so result i belongs to targets[i]; an exception from any search
    // cancels the others and propagates.
    targets.map { (plugin, sid) ->
        async { loadAndSearchSource(plugin, sid, keyword, perSourceLimit) }
    }.awaitAll()
}
