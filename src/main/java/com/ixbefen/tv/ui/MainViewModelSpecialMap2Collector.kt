/*
 * Turns each emitted song list into the set of its items' uniqueKey values.
 */
package com.ixbefen.tv.ui

import com.ixbefen.tv.data.model.SongItem
import kotlinx.coroutines.flow.FlowCollector

class MainViewModelSpecialMap2Collector(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<List<SongItem>> {
    override suspend fun emit(value: List<SongItem>) {
        // Duplicate keys collapse, so two songs sharing a key yield a one-element set, and an
        // empty list emits an empty set.
        collector.emit(value.map(SongItem::uniqueKey).toSet())
    }
}
