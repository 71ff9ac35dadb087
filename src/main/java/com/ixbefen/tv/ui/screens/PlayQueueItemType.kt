/*
 * Gives each valid play-queue index a null content type, whatever song sits at that position.
 */
package com.ixbefen.tv.ui.screens

import com.ixbefen.tv.data.model.SongItem

internal class PlayQueueItemType(
    private val items: List<SongItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
