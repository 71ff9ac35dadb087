/*
 * Lays out one pill button per (id, name) source pair in a flow row. The source whose id matches
 * the active id, ignoring case, is marked as selected.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.ixbefen.tv.ui.components.TvPillButton

@Composable
fun FlowRowScope.SourcePickerItems(
    availableSources: List<Pair<String, String>>,
    activeSourceId: String,
    onSwitchSource: (String) -> Unit,
    showSourcePicker: MutableState<Boolean>,
) {
    availableSources.forEach { (id, name) ->
        val isActive = id.equals(activeSourceId, ignoreCase = true)
        TvPillButton(
            text = if (isActive) "$name · 当前" else name,
            onClick = remember(onSwitchSource, id) {
                {
                    // The picker is hidden before the switch callback runs, even when the already
                    // active source is picked again.
                    showSourcePicker.value = false
                    onSwitchSource(id)
                }
            },
            selected = isActive,
            accentSelection = isActive,
        )
    }
}
