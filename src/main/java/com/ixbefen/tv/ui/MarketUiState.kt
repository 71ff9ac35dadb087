/*
 * Immutable UI snapshot of the plugin market. Every field has a default, so MarketUiState() gives
 * the initial state, and changes are made by copying.
 */
package com.ixbefen.tv.ui

import com.ixbefen.tv.data.model.MarketPluginItem

data class MarketUiState(
    val items: List<MarketPluginItem> = emptyList(),
    val selectedCategory: String = "常用音乐",
    val isRefreshing: Boolean = false,
    val isSyncedLive: Boolean = false,
    /** 正在安装中的插件 id 集合 */
    val installingIds: Set<String> = emptySet(),
    val error: String? = null,
)
