/*
 * A click handler that sends the captured category name to the category-selection callback.
 */
package com.ixbefen.tv.ui.screens

internal class PluginScreenCategoryAction(
  private val onSelectMarketCategory: (String) -> Unit,
  private val cat: String,
) : Function0<Unit> {
  override fun invoke() {
    onSelectMarketCategory(cat)
  }
}
