/*
 * Converts each emitted recent-play entity list with toSongItem and forwards it downstream.
 */
package com.ixbefen.tv.ui

import com.ixbefen.tv.data.db.RecentPlayEntity
import com.ixbefen.tv.data.model.SongItem
import kotlinx.coroutines.flow.FlowCollector

class MainViewModelSpecialMap3Collector(
    private val collector: FlowCollector<List<SongItem>>,
) : FlowCollector<List<RecentPlayEntity>> {
    override suspend fun emit(value: List<RecentPlayEntity>) {
        // The mapping keeps source order and length, so an empty list is forwarded as an empty
        // list.
        collector.emit(value.map(RecentPlayEntity::toSongItem))
    }
}
