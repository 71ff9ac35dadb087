/*
 * Turns an (index, song) key function into a per-index key over the captured song list.
 */
package com.ixbefen.tv.ui.screens

import com.ixbefen.tv.data.model.SongItem

private class LibraryScreenRecentKey(
    private val key: (Int, SongItem) -> Any,
    private val items: List<SongItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
