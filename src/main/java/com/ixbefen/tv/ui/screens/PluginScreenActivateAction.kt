/*
 * A click handler that passes the captured plugin's id to the activate callback when it is
 * invoked.
 */
package com.ixbefen.tv.ui.screens

import com.ixbefen.tv.data.model.PluginRecord

internal class PluginScreenActivateAction(
  private val onActivatePlugin: (String) -> Unit,
  private val plugin: PluginRecord,
) : Function0<Unit> {
  override fun invoke() {
    onActivatePlugin(plugin.id)
  }
}
