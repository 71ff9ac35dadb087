package com.ixbefen.tv.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.ixbefen.tv.data.VisualMode

/**
 * Colours taken from the current cover: primary and secondary are bright accents, tertiary a third
 * hue, ambientDark a very dark tone of the dominant hue for panels.
 */
@Immutable
data class DynamicAlbumPalette(
    val primary: Color,
    val secondary: Color,
    val tertiary: Color,
    val ambientDark: Color,
) {
    companion object {
        val Default = DynamicAlbumPalette(
            primary = CeruColors.cyan,
            secondary = CeruColors.indigo,
            tertiary = CeruColors.accent,
            ambientDark = Color(0xFF0A111C),
        )
    }
}

val LocalDynamicPalette = staticCompositionLocalOf { DynamicAlbumPalette.Default }

val LocalPerformanceMode = staticCompositionLocalOf { false }

internal val LocalVisualMode = staticCompositionLocalOf { VisualMode.CINEMA }
