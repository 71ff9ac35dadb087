/*
 * Gives a null key for every item, whatever the item is.
 */
package com.ixbefen.tv.ui.screens

object NullKeyLambda : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
