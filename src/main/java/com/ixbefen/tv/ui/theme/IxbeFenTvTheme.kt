package com.ixbefen.tv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val CeruDarkScheme = darkColorScheme(
    primary = CeruColors.accent,
    onPrimary = Color(0xFF04131C),
    secondary = CeruColors.indigo,
    onSecondary = CeruColors.textPrimary,
    tertiary = CeruColors.cyan,
    background = CeruColors.bg,
    onBackground = CeruColors.textPrimary,
    surface = CeruColors.surface,
    onSurface = CeruColors.textPrimary,
    surfaceVariant = CeruColors.surfaceElevated,
    onSurfaceVariant = CeruColors.textSecondary,
    outline = CeruColors.border,
    error = CeruColors.danger,
)

@Composable
fun IxbeFenTvTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = CeruDarkScheme, content = content)
}
