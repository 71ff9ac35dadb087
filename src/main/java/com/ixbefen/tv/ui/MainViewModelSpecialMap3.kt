/*
 * Adapts a flow of recent-play entity lists into a flow of song-item lists.
 */
package com.ixbefen.tv.ui

import com.ixbefen.tv.data.db.RecentPlayEntity
import com.ixbefen.tv.data.model.SongItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MainViewModelSpecialMap3(
    private val source: Flow<List<RecentPlayEntity>>,
) : Flow<List<SongItem>> {
    override suspend fun collect(collector: FlowCollector<List<SongItem>>) {
        // Each collect starts its own collection of the source through a new mapping collector.
        source.collect(MainViewModelSpecialMap3Collector(collector))
    }
}
