/*
 * Renders one row of a market grid whose items are already grouped into rows. For each market
 * plugin it finds the installed record by id, falling back to name. It picks up any error and
 * derives the installed and update flags. It then draws a card with weight 1 so the cards in a row
 * share its width.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixbefen.tv.data.model.MarketPluginItem
import com.ixbefen.tv.data.model.PluginRecord
import com.ixbefen.tv.ui.MarketUiState

internal class MarketPluginItemContent(
    private val items: List<List<MarketPluginItem>>,
    private val installedById: Map<String, PluginRecord>,
    private val installedByName: Map<String, PluginRecord>,
    private val pluginErrors: Map<String, String>,
    private val marketState: MarketUiState,
    private val onInstallMarketPlugin: (MarketPluginItem) -> Unit,
    private val subTabState: MutableIntState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Indexing throws when index is past the last row, so the lazy list's count must match
            // items.size.
            val rowItems = items[index]
            rowItems.forEach { item ->
                val installedPlugin =
                    installedById[item.id] ?: installedByName[item.name]
                // The market id is checked first, and the installed record's id only when that has
                // no error. This matters when a plugin matched by name carries a different id.
                val errorMessage =
                    pluginErrors[item.id] ?: installedPlugin?.let { pluginErrors[it.id] }
                // A plugin with a load error is not treated as installed.
                val isInstalled = installedPlugin != null && errorMessage == null
                val hasUpdate =
                    if (isInstalled) {
                        // For example, installed 1.0 against market 1.1 gives an update. Equal
                        // versions, or a blank version on either side, never do.
                        installedPlugin!!.version.isNotBlank() &&
                            item.version.isNotBlank() &&
                            installedPlugin.version != item.version
                    } else {
                        false
                    }
                MarketPluginCard(
                    item = item,
                    isInstalled = isInstalled,
                    hasUpdate = hasUpdate,
                    errorMessage = errorMessage,
                    isInstalling = marketState.installingIds.contains(item.id),
                    installAction =
                        remember(errorMessage, hasUpdate, isInstalled, onInstallMarketPlugin, item) {
                            // subTabState is passed to the action but is not a remember key, so a
                            // remembered action keeps the state object it was first built with.
                            PluginScreenInstallAction(errorMessage, hasUpdate, isInstalled, onInstallMarketPlugin, item, subTabState)
                        },
                    modifier = Modifier.weight(1f),
                )
            }
            // A lone card shares the row's weight with the spacer, so it is as wide as it would be
            // beside a second card.
            if (rowItems.size == 1) {
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
