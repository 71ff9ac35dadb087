/*
 * A click handler that passes the captured plugin's id to the delete callback when it is invoked.
 */
package com.ixbefen.tv.ui.screens

import com.ixbefen.tv.data.model.PluginRecord

internal class PluginScreenDeleteAction(
  private val onDeletePlugin: (String) -> Unit,
  private val plugin: PluginRecord,
) : Function0<Unit> {
  override fun invoke() {
    onDeletePlugin(plugin.id)
  }
}
