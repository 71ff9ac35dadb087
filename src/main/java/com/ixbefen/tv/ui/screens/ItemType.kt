/*
 * Returns a null content type for every valid index of the list.
 */
package com.ixbefen.tv.ui.screens

private class ItemType<T : Any>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
