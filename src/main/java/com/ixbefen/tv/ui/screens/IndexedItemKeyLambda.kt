/*
 * Turns a key function of index and item into a key lookup by index alone.
 */
package com.ixbefen.tv.ui.screens

class IndexedItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
