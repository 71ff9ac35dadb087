package com.ixbefen.tv.ui.screens

import androidx.compose.runtime.Composer
import com.ixbefen.tv.data.TvSettingsState
import com.ixbefen.tv.update.AppUpdateUiState

/**
 * Captures state, callbacks and two bit fields for settingsScreenRows, and exposes them as a
 * Composer-taking function. The values are fixed at construction.
 */
class SettingsScreenRowsLambda(settings: TvSettingsState, appUpdateState: AppUpdateUiState, text: String, value: Int, onEvent4: (Any?) -> Any?, onEvent5: (Any?) -> Any?, onEvent6: (Any?) -> Any?, onEvent7: (Any?) -> Any?, onEvent8: (Any?) -> Any?, onEvent9: (Any?) -> Any?, onEvent10: (Any?) -> Any?, onAction11: () -> Any?, onAction12: () -> Any?, changedBits: Int, changedBits2: Int) : Function2<Composer, Int, Any?> {
    public val settings: TvSettingsState
    public val onEvent4: (Any?) -> Any?
    public val onEvent5: (Any?) -> Any?
    public val onEvent6: (Any?) -> Any?
    public val onEvent7: (Any?) -> Any?
    public val onEvent8: (Any?) -> Any?
    public val onEvent9: (Any?) -> Any?
    public val onEvent10: (Any?) -> Any?
    public val appUpdateState: AppUpdateUiState
    public val text: String
    public val value: Int
    public val changedBits: Int
    public val changedBits2: Int
    val onAction11: () -> Any?
    val onAction12: () -> Any?

    init {
        this.settings = settings
        this.appUpdateState = appUpdateState
        this.text = text
        this.value = value
        this.onEvent4 = onEvent4
        this.onEvent5 = onEvent5
        this.onEvent6 = onEvent6
        this.onEvent7 = onEvent7
        this.onEvent8 = onEvent8
        this.onEvent9 = onEvent9
        this.onEvent10 = onEvent10
        this.onAction11 = onAction11
        this.onAction12 = onAction12
        this.changedBits = changedBits
        this.changedBits2 = changedBits2
    }

    /**
     * The changedBits parameter shadows the captured field. The captured value is passed as
     * this.changedBits and the parameter goes last. Dropping "this." would pass the parameter
     * twice and lose the captured bits. The event callbacks share one type, so reordering them
     * compiles silently.
     */
    override fun invoke(composer: Composer, changedBits: Int): Any? {
        return settingsScreenRows(
            settings,
            appUpdateState,
            text,
            value,
            onEvent4,
            onEvent5,
            onEvent6,
            onEvent7,
            onEvent8,
            onEvent9,
            onEvent10,
            onAction11,
            onAction12,
            this.changedBits,
            changedBits2,
            composer,
            changedBits)
    }
}
