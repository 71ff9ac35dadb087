/*
 * Turns a list index into a key computed from that list element.
 */
package com.ixbefen.tv.ui.screens

internal class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
