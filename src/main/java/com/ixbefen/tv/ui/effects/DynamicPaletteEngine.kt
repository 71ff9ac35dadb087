/*
 * Derives a four-colour album palette from a cover image and animates it in Compose. The
 * composable loads a small software bitmap through Coil on the IO dispatcher, passes it to
 * extractCinematicPalette, and stores the result in remembered state that four colour animations
 * follow. Extraction builds a 24-bucket weighted hue histogram, takes the heaviest bucket as the
 * accent, picks later buckets far enough away in hue for the other two colours, and clamps each
 * into a bright range. A disabled engine, a blank URL, a failed load or an image with no usable
 * pixels yields DynamicAlbumPalette.Default.
 */
package com.ixbefen.tv.ui.effects

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.ixbefen.tv.ui.theme.DynamicAlbumPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.min

/**
 * Palette cinematográfica según portada real:
 * - acento = pico de matiz de mayor peso (HSV ponderado por saturación/valor)
 * - contraparte = siguiente pico de mayor peso y distinto en matiz
 * - negro casi absoluto para profundidad
 */
@Composable
fun rememberDynamicAlbumPalette(
    imageUrl: String?,
    enabled: Boolean,
): DynamicAlbumPalette {
    val context = LocalContext.current
    // Holds the latest extracted palette across recompositions; the animations below ease toward
    // it.
    var target by remember { mutableStateOf(DynamicAlbumPalette.Default) }

    // Keyed on both inputs, so a new URL or a toggle of enabled cancels the running load and
    // starts a new one.
    LaunchedEffect(imageUrl, enabled) {
        if (!enabled) {
            target = DynamicAlbumPalette.Default
            return@LaunchedEffect
        }
        if (imageUrl.isNullOrBlank()) {
            target = DynamicAlbumPalette.Default
            return@LaunchedEffect
        }
        // Loading and pixel scanning run off the main thread, and runCatching turns any loader or
        // extraction exception into the default palette.
        target = withContext(Dispatchers.IO) {
            runCatching {
                // Requesting 32 by 32 keeps the scan to about a thousand pixels, and disabling
                // hardware bitmaps is needed because getPixels cannot read them.
                val request = ImageRequest.Builder(context)
                    .data(imageUrl)
                    .size(32, 32)
                    .allowHardware(false)
                    .build()
                val result = Coil.imageLoader(context).execute(request)
                val bitmap = (result as? SuccessResult)
                    ?.drawable
                    ?.let { it as? BitmapDrawable }
                    ?.bitmap
                    ?: return@runCatching DynamicAlbumPalette.Default
                extractCinematicPalette(bitmap)
            }.getOrDefault(DynamicAlbumPalette.Default)
        }
    }

    // When disabled, returns Default at once without running the colour animations.
    if (!enabled) {
        return DynamicAlbumPalette.Default
    }

    // Each channel eases over 1100 ms whenever target changes.
    val primary by animateColorAsState(target.primary, tween(1100), label = "palPrimary")
    val secondary by animateColorAsState(target.secondary, tween(1100), label = "palSecondary")
    val tertiary by animateColorAsState(target.tertiary, tween(1100), label = "palTertiary")
    val ambient by animateColorAsState(target.ambientDark, tween(1100), label = "palDark")

    return DynamicAlbumPalette(
        primary = primary,
        secondary = secondary,
        tertiary = tertiary,
        ambientDark = ambient,
    )
}

/**
 * Weighted mean hue, saturation and value of one histogram bucket plus its total weight;
 * synthesized fallback peaks carry weight 0.
 */
private data class HuePeak(
    val hue: Float,
    val sat: Float,
    val value: Float,
    val weight: Float,
)

private fun extractCinematicPalette(bitmap: Bitmap): DynamicAlbumPalette {
    val width = bitmap.width
    val height = bitmap.height
    if (width <= 0 || height <= 0) return DynamicAlbumPalette.Default

    /**
     * Each bucket spans 15 degrees of hue, so 24 cover the full circle.
     */
    val buckets = 24
    val counts = FloatArray(buckets)
    val hueSum = FloatArray(buckets)
    val satSum = FloatArray(buckets)
    val valueSum = FloatArray(buckets)

    val hsv = FloatArray(3)
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

    for (pixel in pixels) {
        // Pixels under half opacity are ignored.
        if (android.graphics.Color.alpha(pixel) < 128) continue
        android.graphics.Color.colorToHSV(pixel, hsv)
        val h = hsv[0]
        val s = hsv[1]
        val v = hsv[2]

        // Near-black pixels and washed-out near-white pixels are dropped so they cannot outweigh
        // real colour.
        if (v < 0.14f) continue
        if (s < 0.12f && v > 0.88f) continue

        // For example hue 200 lands in bucket 13; the clamp keeps the index within 0..23.
        val bucket = (h / 15f).toInt().coerceIn(0, buckets - 1)
        val midValueBoost = when {
            v in 0.28f..0.92f -> 0.7f
            else -> 0.15f
        }
        // Saturation dominates the weight: s 0.5, v 0.6 gives 0.25 + 0.6 + 0.7 = 1.55, while s
        // 0.1, v 0.95 gives about 0.42.
        val weight = 0.25f + (s * s * 2.4f) + midValueBoost

        counts[bucket] += weight
        // Summing weighted values lets the division below produce weighted means per bucket.
        hueSum[bucket] += h * weight
        satSum[bucket] += s * weight
        valueSum[bucket] += v * weight
    }

    /**
     * Buckets with negligible weight are dropped, and the rest are ordered heaviest first.
     */
    val peaks = (0 until buckets)
        .filter { counts[it] > 0.01f }
        .map { bucket ->
            HuePeak(
                hue = hueSum[bucket] / counts[bucket] % 360f,
                sat = (satSum[bucket] / counts[bucket]).coerceIn(0f, 1f),
                value = (valueSum[bucket] / counts[bucket]).coerceIn(0f, 1f),
                weight = counts[bucket],
            )
        }
        .sortedByDescending { it.weight }

    /**
     * Empty when every pixel was filtered out.
     */
    if (peaks.isEmpty()) return DynamicAlbumPalette.Default

    val dominant = peaks.first()
    /**
     * The dominant peak is at distance 0 from itself, so it is never chosen; without a peak 38
     * degrees away, a colour 46 degrees ahead is synthesized.
     */
    val complement = peaks.firstOrNull { hueDistance(it.hue, dominant.hue) >= 38f }
        ?: HuePeak(
            hue = (dominant.hue + 46f) % 360f,
            sat = (dominant.sat * 0.92f).coerceIn(0.45f, 0.88f),
            value = 0.85f,
            weight = 0f,
        )

    /**
     * Must sit 34 degrees from both earlier colours; the fallback at +312 lies 48 degrees behind
     * the dominant hue.
     */
    val ambientAccent = peaks.firstOrNull {
        hueDistance(it.hue, dominant.hue) >= 34f && hueDistance(it.hue, complement.hue) >= 34f
    } ?: HuePeak(
        hue = (dominant.hue + 312f) % 360f,
        sat = (dominant.sat * 0.88f).coerceIn(0.42f, 0.85f),
        value = 0.80f,
        weight = 0f,
    )

    /**
     * Multipliers brighten before clamping: a dominant with sat 0.3 and value 0.5 becomes 0.345
     * and 0.56, then is raised to 0.48 and 0.68.
     */
    return DynamicAlbumPalette(
        primary = toLuminousColor(dominant.hue, dominant.sat * 1.15f, dominant.value * 1.12f, minSat = 0.48f, minVal = 0.68f, maxVal = 0.96f),
        secondary = toLuminousColor(complement.hue, complement.sat * 1.10f, complement.value * 1.08f, minSat = 0.45f, minVal = 0.62f, maxVal = 0.92f),
        tertiary = toLuminousColor(ambientAccent.hue, ambientAccent.sat * 1.05f, ambientAccent.value * 1.05f, minSat = 0.42f, minVal = 0.56f, maxVal = 0.90f),
        ambientDark = Color(
            android.graphics.Color.HSVToColor(
                floatArrayOf(
                    (dominant.hue % 360f + 360f) % 360f,
                    dominant.sat.coerceIn(0.32f, 0.62f),
                    0.11f,
                ),
            ),
        ),
    )
}

/**
 * Wraps the hue into 0..360 even when negative, and caps saturation at 0.88 whatever the minimum.
 */
private fun toLuminousColor(
    hue: Float,
    sat: Float,
    value: Float,
    minSat: Float,
    minVal: Float,
    maxVal: Float,
): Color = Color(
    android.graphics.Color.HSVToColor(
        floatArrayOf(
            ((hue % 360f) + 360f) % 360f,
            sat.coerceIn(minSat, 0.88f),
            value.coerceIn(minVal, maxVal),
        ),
    ),
)

/**
 * Circular distance: 350 and 10 give a raw difference of 340, so the result is 20.
 */
private fun hueDistance(a: Float, b: Float): Float {
    val diff = abs(a - b) % 360f
    return min(diff, 360f - diff)
}
