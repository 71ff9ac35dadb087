/*
 * Provides three palette-tinted player visuals: a spinning vinyl disc with a swinging tonearm, a
 * cover framed by a breathing glow, and a row of synthetic spectrum bars. Each one takes a
 * DynamicAlbumPalette for its colours and an isPlaying flag. The flag drives both a continuous
 * motion and an animateFloatAsState target that eases between a playing level and a paused level.
 * Only remembered animation state lives here, so the caller owns playback and just passes the flag
 * in.
 */
package com.ixbefen.tv.ui.effects

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixbefen.tv.ui.components.AlbumArtwork
import com.ixbefen.tv.ui.theme.DynamicAlbumPalette
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * A vinyl disc with the cover as its label, turning while playing (it stops where it is when
 * paused), and a tonearm that swings onto the record while playing.
 */
@Composable
fun VinylTurntableArtwork(artworkUrl: String, dynamicPalette: DynamicAlbumPalette, isPlaying: Boolean, size: Dp) {
    // Remembered so the angle survives recomposition and pauses, and each new spin loop continues
    // from wherever the disc stopped.
    val rotation = remember { Animatable(0f) }
    // Keyed on isPlaying. Turning it false cancels this coroutine mid-animation and freezes the
    // disc at its current angle. Turning it true starts a fresh loop from that angle.
    LaunchedEffect(isPlaying) {
        while (isPlaying) {
            // One full turn every 16 seconds at constant speed, measured from the current value,
            // so a resumed spin has no jump.
            rotation.animateTo(rotation.value + 360f, tween(16_000, easing = LinearEasing))
            // Wrapping keeps the angle bounded without a visible jump, because rotations of 360
            // and 0 degrees look the same. A cancelled turn can leave the value above 360:
            // resuming at 500 animates to 860, which then snaps to 140.
            rotation.snapTo(rotation.value % 360f)
        }
    }
    // The arm eases to 24 degrees while playing and back to 0 when paused, over 700 ms.
    val armAngle by animateFloatAsState(if (isPlaying) 24f else 0f, tween(700), label = "tonearm")

    // The outer box is 12% larger than the disc, which leaves room at the corner for the tonearm
    // canvas drawn over it.
    Box(modifier = Modifier.size(size * 1.12f), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(size)
                .rotate(rotation.value)
                .clip(CircleShape)
                .background(Brush.radialGradient(listOf(Color(0xFF1A1D24), Color(0xFF050608))))
                .border(2.dp, dynamicPalette.primary.copy(alpha = 0.45f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Groove rings: nine faint circles whose radii run from 0.285 to 0.485 of the disc
            // size, just outside the 0.22-radius label and up to near the rim.
            Canvas(modifier = Modifier.fillMaxSize()) {
                for (i in 1..9) {
                    drawCircle(Color.White.copy(alpha = 0.05f), radius = this.size.minDimension * (0.26f + i * 0.025f), style = Stroke(1f))
                }
                // A thick, faint arc starting at -60 degrees and sweeping 40 acts as a sheen. It
                // is drawn inside the rotating box, so it turns with the disc.
                drawArc(
                    dynamicPalette.secondary.copy(alpha = 0.18f), -60f, 40f, false,
                    style = Stroke(this.size.minDimension * 0.2f),
                    topLeft = Offset(this.size.width * 0.2f, this.size.height * 0.2f),
                    size = Size(this.size.width * 0.6f, this.size.height * 0.6f),
                )
            }
            // The label is 44% of the disc diameter. A corner of half that size rounds it into a
            // full circle, matching the clip.
            AlbumArtwork(imageUrl = artworkUrl, modifier = Modifier.size(size * 0.44f).clip(CircleShape), corner = size * 0.22f, sizePx = 360)
            // The spindle hole is declared after the label, so it is drawn on top of it.
            Box(Modifier.size(size * 0.05f).clip(CircleShape).background(Color(0xFF0B0C10)))
        }
        // This canvas is outside the rotated box, so the tonearm does not spin with the record.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The pivot sits near the top-right corner, and the whole arm rotates about it by
            // armAngle.
            val pivot = Offset(this.size.width * 0.94f, this.size.height * 0.06f)
            rotate(armAngle, pivot) {
                // At 0 degrees the arm hangs almost straight down. Positive angles turn clockwise
                // in DrawScope, which swings this end to the left over the record.
                val end = Offset(pivot.x - this.size.width * 0.08f, pivot.y + this.size.height * 0.55f)
                drawLine(Color(0xFFD5DAE3), pivot, end, strokeWidth = 5.dp.toPx(), cap = StrokeCap.Round)
                // The head shell is 12 by 18 dp, centred horizontally on the arm end and extending
                // mostly below it.
                drawRoundRect(
                    dynamicPalette.primary,
                    topLeft = Offset(end.x - 6.dp.toPx(), end.y - 4.dp.toPx()),
                    size = Size(12.dp.toPx(), 18.dp.toPx()),
                    cornerRadius = CornerRadius(3.dp.toPx()),
                )
                // The pivot cap is drawn last, so it covers the start of the arm line.
                drawCircle(Color(0xFF9AA3B2), 9.dp.toPx(), pivot)
            }
        }
    }
}

/** A large cover in a palette glow that breathes while playing, slightly smaller when paused. */
@Composable
fun CinemaCoverShowcase(artworkUrl: String, dynamicPalette: DynamicAlbumPalette, isPlaying: Boolean, size: Dp) {
    // Cycles 0.7 → 1 → 0.7 every 4.8 seconds regardless of playback. The energy value below damps
    // it while paused.
    val breath by rememberInfiniteTransition(label = "coverGlow").animateFloat(
        initialValue = 0.7f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2400), RepeatMode.Reverse),
        label = "coverBreath",
    )
    // With energy 0.4 when paused, the centre glow alpha drops from 0.294..0.42 to 0.118..0.168.
    val energy by animateFloatAsState(if (isPlaying) 1f else 0.4f, tween(800), label = "coverEnergy")
    val coverScale by animateFloatAsState(if (isPlaying) 1f else 0.95f, tween(600), label = "coverScale")

    // The glow box is 30% larger than the cover, so the radial gradient spreads past its edges.
    Box(modifier = Modifier.size(size * 1.3f), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        listOf(dynamicPalette.primary.copy(alpha = 0.42f * breath * energy), dynamicPalette.secondary.copy(alpha = 0.12f * energy), Color.Transparent),
                    ),
                    CircleShape,
                ),
        )
        // scale comes before clip and border, so the frame shrinks together with the cover when
        // paused.
        Box(
            modifier = Modifier
                .size(size)
                .scale(coverScale)
                .clip(RoundedCornerShape(24.dp))
                .border(1.8.dp, Brush.linearGradient(listOf(dynamicPalette.primary, dynamicPalette.secondary)), RoundedCornerShape(24.dp)),
        ) {
            AlbumArtwork(imageUrl = artworkUrl, modifier = Modifier.fillMaxSize(), corner = 24.dp, sizePx = 600)
        }
    }
}

/**
 * Animated spectrum bars in the palette colours. Nothing in the app analyses audio, so the bar
 * heights are synthetic waves; they rest low while paused.
 */
@Composable
fun CinemaSpectrumVisualizer(isPlaying: Boolean, palette: DynamicAlbumPalette, barCount: Int, modifier: Modifier) {
    // Phase runs from 0 to 1 every 3 seconds and restarts. The wave multipliers 2 and 3 are whole
    // numbers, so the bars line up across the restart.
    val phase by rememberInfiniteTransition(label = "spectrum").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(3_000, easing = LinearEasing), RepeatMode.Restart),
        label = "spectrumPhase",
    )
    // Paused energy of 0.08 lets the bars settle near their 12% floor.
    val energy by animateFloatAsState(if (isPlaying) 1f else 0.08f, tween(500), label = "spectrumEnergy")
    val brush = Brush.verticalGradient(listOf(palette.primary, palette.secondary))

    Canvas(modifier = modifier) {
        // The slot width below divides by barCount, so a zero or negative count draws nothing.
        if (barCount <= 0) return@Canvas
        // Each bar is 60% of its slot and centred in it. For example, 28 bars on 280 px give 10 px
        // slots, 6 px bars and 2 px on each side.
        val slot = size.width / barCount
        val barWidth = slot * 0.6f
        val t = phase * 2f * PI.toFloat()
        for (i in 0 until barCount) {
            // Two rectified sines with different speeds and per-bar offsets, weighted 0.55 and
            // 0.45, keep wave within 0..1.
            val wave = abs(sin(t * 2f + i * 0.55f)) * 0.55f + abs(sin(t * 3f - i * 0.31f)) * 0.45f
            // At full wave and energy a bar fills the height. Paused at 0.08, it reaches at most
            // 0.12 + 0.88 × 0.08 ≈ 19%.
            val h = size.height * (0.12f + 0.88f * wave * energy)
            // The top is placed at height minus h, so bars grow upward from the bottom edge.
            drawRoundRect(
                brush,
                topLeft = Offset(i * slot + (slot - barWidth) / 2f, size.height - h),
                size = Size(barWidth, h),
                cornerRadius = CornerRadius(barWidth / 2f),
            )
        }
    }
}
