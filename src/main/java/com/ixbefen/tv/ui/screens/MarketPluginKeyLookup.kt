/*
 * Turns a list index into a key by passing the item at that index to key.
 */
package com.ixbefen.tv.ui.screens

import kotlin.jvm.internal.Lambda

internal class MarketPluginKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
