package com.ixbefen.tv.ui.screens

import com.ixbefen.tv.data.model.SongItem

private class LibraryScreenFavoritesContentType(
    private val items: List<SongItem>,
) : Function1<Int, Any?> {
    // The item is only looked up; every row shares the same (null) content type.
    override fun invoke(index: Int): Any? {
        // An index outside items still throws here, as it would for the key lookup.
        items[index]
        return null
    }
}
