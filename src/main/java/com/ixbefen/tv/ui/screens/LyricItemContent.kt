/*
 * Draws one row of a lazy lyric list and styles it by how far the row is from the playback's
 * active lyric index. The class holds the lyric list, playback state, mode flags, settings and
 * palette, and each call with a row index reads them to work out an alpha, a scale and font sizes.
 * It then lays out an accent bar for the active line, followed by a column with the lyric text and
 * an optional translation. Cinema mode fades and shrinks rows by distance and adds a gradient bar
 * and a glow, while perf mode drops the color animation.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixbefen.tv.data.TvSettingsState
import com.ixbefen.tv.data.model.LyricLine
import com.ixbefen.tv.player.PlaybackUiState
import com.ixbefen.tv.ui.theme.CeruColors
import com.ixbefen.tv.ui.theme.DynamicAlbumPalette

/**
 * Every invoke reads these values fresh, and the row index it is given must be a valid index into
 * items.
 */
internal class LyricItemContent(
    private val items: List<LyricLine>,
    private val playback: PlaybackUiState,
    private val cinemaMode: Boolean,
    private val perfMode: Boolean,
    private val settings: TvSettingsState,
    private val palette: DynamicAlbumPalette,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside items makes this throw, so the caller's item count has to match the
        // list's size.
        val line = items[i]
        val highlighted = i == playback.activeLyricIndex
        // When no line is active the index is negative, so the distance is fixed at 1, giving
        // cinema rows 0.5 alpha and 0.96 scale. For example, with active index 5 and row 3 the
        // distance is 2.
        val abs = if (playback.activeLyricIndex >= 0) kotlin.math.abs(i - playback.activeLyricIndex) else 1
        // This is the alpha for the row. Outside cinema mode every inactive row gets one flat
        // value, while in cinema mode it drops with distance, so distance 2 gives 0.28.
        val rawFocus = when {
            highlighted -> 1f
            !cinemaMode -> if (perfMode) 0.42f else 0.36f
            abs == 1 -> 0.5f
            abs == 2 -> 0.28f
            else -> 0.14f
        }
        // Perf mode applies the target alpha at once, with no transition.
        val lyricColor = if (perfMode) {
            Color.White.copy(alpha = rawFocus)
        } else {
            // The fade lasts 320 ms in cinema mode and 220 ms otherwise.
            animateColorAsState(
                Color.White.copy(alpha = rawFocus),
                animationSpec = tween(durationMillis = if (cinemaMode) 320 else 220),
                label = "lyricColor",
            ).value
        }
        // The scale is always animated but is only applied in cinema mode, through the
        // graphicsLayer below. The spring has no bounce, so the active line settles at 1.03
        // without overshooting.
        val depthScale by animateFloatAsState(
            targetValue = when {
                !cinemaMode -> 1f
                highlighted -> 1.03f
                abs == 1 -> 0.96f
                else -> 0.92f
            },
            animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 200f),
            label = "lyricDepthScale",
        )
        val fontPx = (if (highlighted) 28.5f else 20.5f) * settings.lyricFontScale
        val translationFontPx = (if (highlighted) 17.5f else 14.5f) * settings.lyricFontScale
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (cinemaMode) Modifier.graphicsLayer { scaleX = depthScale; scaleY = depthScale } else Modifier),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Accent bar beside the active line
            if (highlighted) {
                // The bar appears only for the active line, and the 99 dp corner radius rounds its
                // ends into a pill.
                Box(
                    Modifier
                        .width(if (cinemaMode) 4.dp else 3.5.dp)
                        .height((if (cinemaMode) 32 else 28).dp)
                        .clip(RoundedCornerShape(99.dp))
                        .background(
                            if (cinemaMode) {
                                Brush.verticalGradient(listOf(Color.White, palette.primary, palette.secondary))
                            } else {
                                CeruColors.primaryButtonBrush
                            },
                        ),
                )
                // This spacer appears only with the bar, so inactive text starts flush at the row
                // edge.
                Spacer(Modifier.width(12.dp))
            }
            // The weight gives the text column all the width left after the bar and spacer.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = line.text,
                    color = lyricColor,
                    fontSize = fontPx.sp,
                    fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Medium,
                    lineHeight = (fontPx * 1.32f).sp,
                    style = if (cinemaMode && highlighted) {
                        // With zero offset the shadow spreads evenly around the glyphs, which
                        // makes a glow in the palette's primary color.
                        TextStyle(
                            shadow = Shadow(
                                color = palette.primary.copy(alpha = 0.85f),
                                offset = Offset(0f, 0f),
                                blurRadius = 22f,
                            ),
                        )
                    } else {
                        TextStyle.Default
                    },
                )
                // The translation is drawn only when the setting is on and the line has a
                // non-blank translation.
                if (settings.showTranslationLyrics && !line.translation.isNullOrBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = line.translation,
                        color = if (highlighted) {
                            if (cinemaMode) palette.primary else CeruColors.cyan
                        } else {
                            // An inactive translation is drawn at 75% of its line's alpha, so 0.28
                            // becomes 0.21.
                            Color.White.copy(alpha = rawFocus * 0.75f)
                        },
                        fontSize = translationFontPx.sp,
                        lineHeight = (translationFontPx * 1.28f).sp,
                    )
                }
            }
        }
    }
}
