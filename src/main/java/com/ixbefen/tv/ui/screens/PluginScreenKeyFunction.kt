/*
 * Maps a list index to the key that the supplied function computes for items[index].
 */
package com.ixbefen.tv.ui.screens

class PluginScreenKeyFunction(
  private val key: (Any?)->Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key.invoke(items[index])
}
