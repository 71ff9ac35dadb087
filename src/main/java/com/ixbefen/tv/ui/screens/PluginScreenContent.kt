package com.ixbefen.tv.ui.screens

import androidx.compose.runtime.Composer
import com.ixbefen.tv.ui.MarketUiState

// Restart lambda: re-invokes PluginScreen with the captured arguments when its scope recomposes.
class PluginScreenContent(
    private val state: MarketUiState,
    private val list: List<Any?>,
    private val map: Map<Any?, Any?>,
    private val entries: List<Any?>,
    private val text: String,
    private val onSelectTab: (Any?)->Any?,
    private val onRefresh: ()->Any?,
    private val onSelectPlugin: (Any?)->Any?,
    private val onInstall: (Any?)->Any?,
    private val onReload: (Any?)->Any?,
    private val onToggleFilter: ()->Any?,
    private val onImportPlugin: (Any?)->Any?,
    private val onCancel: ()->Any?,
    private val onTest: (Any?)->Any?,
    private val onDelete: (Any?)->Any?,
    private val onChangeFolder: (Any?)->Any?,
    private val onOpenLog: (Any?)->Any?,
    private val onDismiss: ()->Any?,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Any?, Int, Any?> {
    /**
     * The force argument is ignored. Bit 0 is ORed into changed so PluginScreen treats this call
     * as forced and runs its body instead of skipping. changed1 passes through untouched.
     */
    override fun invoke(composer: Any?, force: Int): Any? = PluginScreen(
        state, list, map, entries, text, onSelectTab, onRefresh, onSelectPlugin, onInstall, onReload, onToggleFilter, onImportPlugin, onCancel, onTest, onDelete, onChangeFolder, onOpenLog, onDismiss, composer as Composer, changed or 0b1, changed1)
}
