/*
 * Converts each emitted favorite entity list with toSongItem and forwards the result downstream.
 */
package com.ixbefen.tv.ui

import com.ixbefen.tv.data.db.FavoriteSongEntity
import com.ixbefen.tv.data.model.SongItem
import kotlinx.coroutines.flow.FlowCollector

class MainViewModelSpecialMap1Collector(
    private val collector: FlowCollector<List<SongItem>>,
) : FlowCollector<List<FavoriteSongEntity>> {
    override suspend fun emit(value: List<FavoriteSongEntity>) {
        // Order and size are kept: three entities become three song items, and an empty list is
        // forwarded as an empty list.
        collector.emit(value.map(FavoriteSongEntity::toSongItem))
    }
}
