package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp
import com.ixbefen.tv.ui.SearchUiState
import com.ixbefen.tv.ui.components.TvPillButton_HXNGIdc

class SearchPillRowContent(
    private val items: List<Pair<String, String>>,
    private val state: SearchUiState,
    private val onSelectSource: (String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 1-2 carry scope's change state; 0 means unknown, so the composer is asked: 4
        // changed, 2 same.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // Bits 4-5 do the same for index: 32 changed, 16 same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip when no argument changed and the composer allows skipping
        if ((dirty and 0x93) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            // The index is used directly, so it must lie within items.
            val (id, label) = items[index]
            composer.startReplaceGroup(-804517056)
            val selected = state.selectedSource == id
            composer.startReplaceGroup(-1965610315)
            // The handler is rebuilt only when the callback or id changes, so an unchanged pill
            // gets the same instance.
            val invalid = composer.changed(onSelectSource) or composer.changed(id)
            var onClick = composer.rememberedValue()
            if (invalid || onClick == Composer.Empty) {
                onClick = SearchSourceClickAction(onSelectSource, id)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            TvPillButton_HXNGIdc(
                label,
                onClick as () -> Unit,
                null,
                null,
                false,
                selected,
                false,
                13.dp,
                8.dp,
                composer,
                113246208,
                92,
            )
            // Closes the group opened before selected was computed; groups must close in reverse
            // order of opening.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
