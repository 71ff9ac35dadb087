/*
 * Draws one plugin log entry as a single monospace text line whose color follows its level. The
 * entry is read by index from the shared items list.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.ixbefen.tv.data.model.PluginLogEntry
import com.ixbefen.tv.ui.theme.CeruColors
import java.text.SimpleDateFormat
import java.util.Date

class PluginLogItem(
  private val items: List<Any?>,
  private val timeFmt: SimpleDateFormat,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // Every item at this index must be a PluginLogEntry, or the cast throws ClassCastException.
    val entry = items[index] as PluginLogEntry
    // Only the exact strings "ERROR" and "WARN" get their own colors. Any other level, including a
    // lowercase one, uses the primary text color.
    val color = when (entry.level) {
                            "ERROR" -> CeruColors.danger
                            "WARN" -> CeruColors.warning
                            else -> CeruColors.textPrimary
                        }

    // The line reads "[<formatted time>] [<pluginName>] <message>". Date treats timestamp as epoch
    // milliseconds, and timeFmt sets how the time looks.
    Text(text = "[" + timeFmt.format(Date(entry.timestamp)) + "] [" + entry.pluginName + "] " + entry.message, color = color, fontSize = 12.sp, fontFamily = FontFamily.Monospace, lineHeight = 17.sp)

  }
}
