/*
 * A click handler that passes the whole captured plugin record to the test callback when it is
 * invoked.
 */
package com.ixbefen.tv.ui.screens

import com.ixbefen.tv.data.model.PluginRecord

internal class PluginScreenTestAction(
  private val onTestPlugin: (PluginRecord) -> Unit,
  private val plugin: PluginRecord,
) : Function0<Unit> {
  override fun invoke() {
    onTestPlugin(plugin)
  }
}
