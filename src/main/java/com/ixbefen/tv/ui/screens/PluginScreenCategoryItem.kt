/*
 * Draws one market category as a pill button. The button is marked selected when the category
 * equals marketState.selectedCategory, and a click sends the category to the selection callback.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixbefen.tv.ui.MarketUiState
import com.ixbefen.tv.ui.components.TvPillButton

class PluginScreenCategoryItem(
  private val items: List<Any?>,
  private val marketState: MarketUiState,
  private val onSelectMarketCategory: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // Every item must be a String, or the cast throws ClassCastException.
    val cat = items[index] as String
    // Keyed on the callback and the category, so recompositions reuse one click handler until
    // either of them changes.
    val onClick = remember(onSelectMarketCategory, cat) { PluginScreenCategoryAction(onSelectMarketCategory, cat) }
    TvPillButton(text = cat, onClick = onClick, selected = marketState.selectedCategory == cat)

  }
}
