/*
 * Turns a queue index into a key by giving the index and the song at that index to the supplied
 * key function.
 */
package com.ixbefen.tv.ui.screens

import com.ixbefen.tv.data.model.SongItem

internal class PlayQueueItemKey(
    private val key: (Int, SongItem) -> Any,
    private val items: List<SongItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
