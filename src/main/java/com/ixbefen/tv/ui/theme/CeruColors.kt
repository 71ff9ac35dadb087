package com.ixbefen.tv.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * The app's fixed palette: near-black navy surfaces with sky and indigo accents. Text on the
 * light primary brush is dark (0xFF04131C), as the screens draw it.
 */
object CeruColors {
    val bg = Color(0xFF060A14)
    val background = bg
    val surface = Color(0xFF0D1526)
    val surfaceElevated = Color(0xFF141F36)
    val surfaceFocused = Color(0xFF1C2C4B)
    val border = Color(0xFF2A3A5A)
    val borderSubtle = Color(0xFF18233A)

    val textPrimary = Color(0xFFF1F5FB)
    val textSecondary = Color(0xFFB3C0D6)
    val textMuted = Color(0xFF7D8BA6)

    val accent = Color(0xFF0EA5E9)
    val cyan = Color(0xFF38BDF8)
    val indigo = Color(0xFF6366F1)
    val danger = Color(0xFFF43F5E)
    val warning = Color(0xFFF59E0B)
    val favoritePink = Color(0xFFF472B6)

    val primaryButtonBrush = Brush.horizontalGradient(listOf(cyan, accent))
    val focusBorderBrush = Brush.linearGradient(listOf(cyan, indigo))
    val cardRestBorderBrush = Brush.linearGradient(listOf(Color(0x33FFFFFF), Color(0x14FFFFFF)))
}
