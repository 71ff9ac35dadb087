package com.ixbefen.tv.ui.screens

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Maps a list position to the caller's key; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
