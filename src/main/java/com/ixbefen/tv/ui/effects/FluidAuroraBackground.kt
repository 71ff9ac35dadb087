/*
 * Draws a full-screen animated backdrop from an album palette: a blurred, faded copy of the cover
 * when a URL is given, a dark top gradient, three large radial glows on looping paths, and 18
 * small particles that rise, sway and twinkle. One 24-second infinite transition supplies a single
 * drift value, and every moving element derives its position from it. An eased energy level dims
 * the glows and particles when playback pauses. The intensity argument multiplies the alpha of
 * every layer, so 0 hides all of them.
 */
package com.ixbefen.tv.ui.effects

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixbefen.tv.ui.theme.DynamicAlbumPalette
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Private data class, so it is visible only in this file, and equals and copy cover all six
 * fields.
 */
private data class BokehParticle(val xRatio: Float, val yOffset: Float, val speed: Float, val radiusDp: Float, val phase: Float, val colorSlot: Int)

/**
 * Full-screen aurora coloured from the cover palette: three drifting glows over the blurred cover,
 * with bokeh particles rising. It is brighter while playing; [intensity] scales the whole layer.
 */
@Composable
fun FluidAuroraBackground(
    palette: DynamicAlbumPalette,
    isPlaying: Boolean,
    albumArtUrl: String?,
    intensity: Float,
) {
    /**
     * The fixed seed 7 gives the same particle layout on every run, and remember keeps one list
     * for the life of the composition.
     */
    val particles = remember {
        val random = Random(7)
        // Speeds fall in 0.6..1.4 and radii in 3..12 dp. Taking the index mod 3 spreads the
        // particles evenly over the three palette colours.
        List(18) {
            BokehParticle(
                xRatio = random.nextFloat(),
                yOffset = random.nextFloat(),
                speed = 0.6f + random.nextFloat() * 0.8f,
                radiusDp = 3f + random.nextFloat() * 9f,
                phase = random.nextFloat(),
                colorSlot = it % 3,
            )
        }
    }
    val transition = rememberInfiniteTransition(label = "aurora")
    /**
     * Drift goes from 0 to 1 over 24 seconds, then restarts. The glows and the particle sway and
     * twinkle use whole-number multiples of it, so those motions repeat without a seam.
     */
    val drift by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(24_000, easing = LinearEasing), RepeatMode.Restart),
        label = "auroraDrift",
    )
    /**
     * Paused energy is 0.55, eased over 1.2 seconds.
     */
    val energy by animateFloatAsState(if (isPlaying) 1f else 0.55f, tween(1200), label = "auroraEnergy")
    val colors = listOf(palette.primary, palette.secondary, palette.tertiary)

    Box(modifier = Modifier.fillMaxSize()) {
        // A null or blank URL skips the cover layer, leaving only the canvas drawing.
        if (!albumArtUrl.isNullOrBlank()) {
            AsyncImage(
                model = albumArtUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().blur(48.dp).alpha(0.22f * intensity),
            )
        }
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Darkens the top of the screen and fades to transparent at the bottom.
            drawRect(Brush.verticalGradient(listOf(palette.ambientDark.copy(alpha = 0.55f * intensity), Color.Transparent)))
            val angle = drift * 2f * PI.toFloat()
            // Each glow is offset 2.1 radians along the loop, and odd indices move vertically
            // twice as fast, so the three rarely overlap.
            colors.forEachIndexed { i, color ->
                val a = angle + i * 2.1f
                // Centres stay within 0.18..0.82 of the width and 0.17..0.73 of the height.
                val center = Offset(
                    size.width * (0.5f + 0.32f * cos(a + i)),
                    size.height * (0.45f + 0.28f * sin(a * (1 + i % 2))),
                )
                // The radius pulses between 0.36 and 0.48 of the longer side.
                val radius = size.maxDimension * (0.42f + 0.06f * sin(a * 2))
                drawCircle(
                    Brush.radialGradient(listOf(color.copy(alpha = 0.30f * energy * intensity), Color.Transparent), center, radius),
                    radius,
                    center,
                )
            }
            particles.forEach { p ->
                val y = ((p.yOffset - drift * p.speed * 3f) % 1f + 1f) % 1f
                // Sways by ±2% of the width, six times per loop.
                val x = p.xRatio + 0.02f * sin((drift * 6f + p.phase) * 2f * PI.toFloat())
                // Twinkle runs 0..1 ten times per loop, giving alpha 0.10..0.32 before energy and
                // intensity apply.
                val twinkle = 0.5f + 0.5f * sin((drift * 10f + p.phase) * 2f * PI.toFloat())
                // Multiplying by density converts the dp radius to pixels.
                drawCircle(
                    colors[p.colorSlot].copy(alpha = (0.10f + 0.22f * twinkle) * energy * intensity),
                    p.radiusDp * density,
                    Offset(x * size.width, y * size.height),
                )
            }
        }
    }
}
