/*
 * Gives a content type for a list index; the result is always null.
 */
package com.ixbefen.tv.ui.screens

class IndexedContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Reading items[index] still throws for an index outside the list before null is returned.
     */
    override fun invoke(index: Int): Any? = null.also { items[index] }
}
