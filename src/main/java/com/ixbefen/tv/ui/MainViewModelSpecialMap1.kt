/*
 * Adapts a flow of favorite-song entity lists into a flow of song-item lists.
 */
package com.ixbefen.tv.ui

import com.ixbefen.tv.data.db.FavoriteSongEntity
import com.ixbefen.tv.data.model.SongItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MainViewModelSpecialMap1(
    private val source: Flow<List<FavoriteSongEntity>>,
) : Flow<List<SongItem>> {
    override suspend fun collect(collector: FlowCollector<List<SongItem>>) {
        // Each collect starts a new collection of the source through a fresh mapping collector, so
        // nothing is shared between collectors.
        source.collect(MainViewModelSpecialMap1Collector(collector))
    }
}
