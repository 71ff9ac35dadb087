package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.ixbefen.tv.data.TvSettingsState
import com.ixbefen.tv.ui.theme.DynamicAlbumPalette
import com.ixbefen.tv.update.AppUpdateUiState

/**
 * Captures the settings screen's state and callbacks so the list content can be passed where a
 * LazyListScope function is expected. Each call builds items from the values captured at
 * construction.
 */
class SettingsScreenItemsLambda(settings: TvSettingsState, onEvent1: (Any?) -> Any?, onEvent2: (Any?) -> Any?, onEvent3: (Any?) -> Any?, onEvent4: (Any?) -> Any?, onEvent5: (Any?) -> Any?, onEvent6: (Any?) -> Any?, onEvent7: (Any?) -> Any?, appUpdateState: AppUpdateUiState, flag: Boolean, palette: DynamicAlbumPalette, onAction11: () -> Any?, onAction12: () -> Any?, text: String, value: Int) : Function1<LazyListScope, Any?> {
    public val settings: TvSettingsState
    public val onEvent1: (Any?) -> Any?
    public val onEvent2: (Any?) -> Any?
    public val onEvent3: (Any?) -> Any?
    public val onEvent4: (Any?) -> Any?
    public val onEvent5: (Any?) -> Any?
    public val onEvent6: (Any?) -> Any?
    public val onEvent7: (Any?) -> Any?
    public val appUpdateState: AppUpdateUiState
    public val text: String
    public val value: Int
    val onAction11: () -> Any?
    val onAction12: () -> Any?
    val palette: DynamicAlbumPalette
    val flag: Boolean

    init {
        this.settings = settings
        this.onEvent1 = onEvent1
        this.onEvent2 = onEvent2
        this.onEvent3 = onEvent3
        this.onEvent4 = onEvent4
        this.onEvent5 = onEvent5
        this.onEvent6 = onEvent6
        this.onEvent7 = onEvent7
        this.appUpdateState = appUpdateState
        this.flag = flag
        this.palette = palette
        this.onAction11 = onAction11
        this.onAction12 = onAction12
        this.text = text
        this.value = value
    }

    /**
     * Arguments must stay in settingsScreenItems' parameter order. The seven event callbacks share
     * one type, so swapping two still compiles but sends events to the wrong handler. The scope
     * goes last.
     */
    override fun invoke(listScope: LazyListScope): Any? {
        return settingsScreenItems(
            settings,
            onEvent1,
            onEvent2,
            onEvent3,
            onEvent4,
            onEvent5,
            onEvent6,
            onEvent7,
            appUpdateState,
            flag,
            palette,
            onAction11,
            onAction12,
            text,
            value,
            listScope)
    }
}
