package com.ixbefen.tv.ui.screens

import androidx.compose.runtime.MutableIntState
import com.ixbefen.tv.data.model.MarketPluginItem

internal class PluginScreenInstallAction(
  private val errorMsg: String?,
  private val hasUpdate: Boolean,
  private val isInstalledHealthy: Boolean,
  private val onInstallMarketPlugin: (MarketPluginItem) -> Unit,
  private val item: MarketPluginItem,
  private val subTab: MutableIntState,
) : Function0<Unit> {
  /**
   * Any error message sends the item to install, even when the installed copy is healthy and
   * current.
   */
  override fun invoke() {
    // Already installed and up to date: switch to the installed tab instead of reinstalling.
    if (errorMsg == null && !hasUpdate && isInstalledHealthy) subTab.intValue = 1
                            else onInstallMarketPlugin(item)

  }
}
