/*
 * Renders one installed-plugin entry of a lazy list. It takes the plugin record at the given index
 * and looks up its error message by plugin id. It then hands a card four action objects, each
 * binding one callback to that record.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ixbefen.tv.data.model.PluginRecord

internal class InstalledPluginItemContent(
    private val items: List<PluginRecord>,
    private val pluginErrors: Map<String, String>,
    private val onActivatePlugin: (String) -> Unit,
    private val onReloadPlugin: (PluginRecord) -> Unit,
    private val onTestPlugin: (PluginRecord) -> Unit,
    private val onDeletePlugin: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // items[index] throws when index is out of range, so the list's item count must equal
        // items.size.
        val plugin = items[index]
        // Each action is remembered under its callback and the plugin, so it is rebuilt only when
        // one of them changes.
        PluginItemCard(
            plugin = plugin,
            errorMessage = pluginErrors[plugin.id],
            activateAction = remember(onActivatePlugin, plugin) { PluginScreenActivateAction(onActivatePlugin, plugin) },
            reloadAction = remember(onReloadPlugin, plugin) { PluginScreenReloadAction(onReloadPlugin, plugin) },
            testAction = remember(onTestPlugin, plugin) { PluginScreenTestAction(onTestPlugin, plugin) },
            deleteAction = remember(onDeletePlugin, plugin) { PluginScreenDeleteAction(onDeletePlugin, plugin) },
        )
    }
}
