/*
 * Maps a list index to the content type that the supplied function returns for the item at that
 * index.
 */
package com.ixbefen.tv.ui.screens

class PluginScreenContentTypeFunction(
  private val contentType: (Any?)->Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
