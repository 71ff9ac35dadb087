/*
 * Builds an index-to-key function from a list and a key function that takes an index and its item.
 */
package com.ixbefen.tv.ui.screens

private class ItemKey<T : Any>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
