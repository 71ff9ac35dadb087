/*
 * A key selector that returns null for every item, whatever the item's value is.
 */
package com.ixbefen.tv.ui.screens

object PluginLogNoKey : Function1<Any?, Any?> {
  override fun invoke(item: Any?): Any? = null
}
