/*
 * A function that ignores its argument and always returns null.
 */
package com.ixbefen.tv.ui.screens

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
