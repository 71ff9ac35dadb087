/*
 * Adapts a flow of song lists into a flow of the sets of their unique keys.
 */
package com.ixbefen.tv.ui

import com.ixbefen.tv.data.model.SongItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MainViewModelSpecialMap2(
    private val source: Flow<List<SongItem>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // The source runs only while this flow is being collected, once per collect call.
        source.collect(MainViewModelSpecialMap2Collector(collector))
    }
}
