/*
 * Renders one settings card where the user picks a visual mode and, only while cinema mode is on,
 * one of two full-screen player styles. The class holds a settings value and two callbacks.
 * Invoking it with a lazy item scope draws the card. Each button only reports its choice through a
 * callback, so the caller applies the change and supplies updated settings.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixbefen.tv.data.PlayerVisualStyle
import com.ixbefen.tv.data.TvSettingsState
import com.ixbefen.tv.data.VisualMode
import com.ixbefen.tv.ui.components.TvPillButton

internal class SettingsScreenCinemaItem(settings: TvSettingsState, onSelectVisualMode: (VisualMode) -> Unit, onSelectPlayerVisualStyle: (PlayerVisualStyle) -> Unit) {
    val settings: TvSettingsState
    val onSelectVisualMode: (VisualMode) -> Unit
    val onSelectPlayerVisualStyle: (PlayerVisualStyle) -> Unit

    init {
        this.settings = settings
        this.onSelectVisualMode = onSelectVisualMode
        this.onSelectPlayerVisualStyle = onSelectPlayerVisualStyle
    }

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The subtitle is the description of the mode that is currently selected.
        SettingsCard("画面特效与性能模式（三档自由切换）", settings.visualMode.description) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Buttons follow the order in which the enum declares its entries. Adding a
                // VisualMode entry adds a button and also needs a new branch in the icon when
                // below, because that when must be exhaustive.
                for (mode in VisualMode.entries) {
                    val selected = settings.visualMode == mode
                    TvPillButton(
                        mode.label,
                        { -> onSelectVisualMode(mode) },
                        icon = when (mode) {
                            VisualMode.PERFORMANCE -> Icons.Default.Speed
                            VisualMode.STANDARD -> Icons.Default.Tune
                            VisualMode.CINEMA -> Icons.Default.AutoAwesome
                        },
                        selected = selected && mode == VisualMode.CINEMA,
                        isPrimary = selected,
                    )
                }
            }
            // Full-screen player style choices are only offered in cinema mode
            if (settings.isCinemaMode) {
                Spacer(modifier = Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Each style button marks itself primary only when it matches the current
                    // style. If the current style is neither VINYL nor COVER, neither button is
                    // highlighted.
                    TvPillButton(
                        "全屏样式：黑胶唱片 + 唱臂",
                        { -> onSelectPlayerVisualStyle(PlayerVisualStyle.VINYL) },
                        icon = Icons.Default.Album,
                        isPrimary = settings.playerVisualStyle == PlayerVisualStyle.VINYL,
                    )
                    TvPillButton(
                        "全屏样式：流光沉浸大封面",
                        { -> onSelectPlayerVisualStyle(PlayerVisualStyle.COVER) },
                        icon = Icons.Default.Photo,
                        isPrimary = settings.playerVisualStyle == PlayerVisualStyle.COVER,
                    )
                }
            }
        }
    }
}
