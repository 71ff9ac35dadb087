/*
 * Provides the TV building blocks. Every focusable control is built on TvFocusableSurface: the
 * pill and icon buttons pass it their colours and scale, and the song row and mini player wrap
 * their content in it, so focus looks the same everywhere. AlbumArtwork and SourceTag fill the
 * rows. QrCodeImage renders qrCodeBitmap once per content and size. Colours come from CeruColors,
 * and the dynamic palette and performance mode are read from the composition.
 */
package com.ixbefen.tv.ui.components

import android.graphics.Bitmap
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.ixbefen.tv.data.model.SongItem
import com.ixbefen.tv.data.model.formatMusicSourceLabel
import com.ixbefen.tv.player.PlaybackUiState
import com.ixbefen.tv.ui.theme.CeruColors
import com.ixbefen.tv.ui.theme.LocalDynamicPalette
import com.ixbefen.tv.ui.theme.LocalPerformanceMode

/** Dark text on the light primary brush. */
private val OnPrimary = Color(0xFF04131C)

/**
 * The TV focus primitive: focusable and clickable (OK/Enter clicks), scales to [focusedScale] and
 * switches to the focused colour and border while focused, and hands the focused flag to [content].
 * Performance mode skips the scale animation.
 */
@Composable
fun TvFocusableSurface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(12.dp),
    containerColor: Color = CeruColors.surface,
    focusedContainerColor: Color = CeruColors.surfaceFocused,
    selected: Boolean = false,
    focusedScale: Float = 1.04f,
    focusedBorderColor: Color = CeruColors.cyan,
    contentColor: Color = CeruColors.textPrimary,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    // The same source goes to clickable below, so the focus collected here is the focus of the
    // clickable node itself.
    val interactionSource = remember { MutableInteractionSource() }
    // True while the node holds focus. It drives the scale, the colours and the flag passed to
    // content.
    val focused by interactionSource.collectIsFocusedAsState()
    // snap jumps straight to the target in performance mode; otherwise a 160 ms tween runs.
    val scale by animateFloatAsState(
        targetValue = if (focused) focusedScale else 1f,
        animationSpec = if (LocalPerformanceMode.current) snap() else tween(160),
        label = "focusScale",
    )
    // Clip comes before background so the background takes the shape. Unfocused items draw a
    // transparent border of the same 2 dp. selected is exposed to accessibility services.
    // indication = null removes the ripple, so focus shows only through scale, colour and border.
    Box(
        modifier = modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(shape)
            .background(if (focused) focusedContainerColor else containerColor)
            .border(2.dp, if (focused) focusedBorderColor else Color.Transparent, shape)
            .semantics { this.selected = selected }
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
    ) {
        // Icons and texts inside default to contentColor through LocalContentColor.
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            content(focused)
        }
    }
}

/**
 * A rounded pill with an optional leading icon: [isPrimary] fills it with the primary brush,
 * [selected] tints it (with the album accent when [accentSelection]), [isDanger] tints it red.
 */
@Composable
fun TvPillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    isPrimary: Boolean = false,
    selected: Boolean = false,
    isDanger: Boolean = false,
    horizontalPadding: Dp = 16.dp,
    verticalPadding: Dp = 9.dp,
    iconPadding: Dp = 6.dp,
    accentSelection: Boolean = false,
) {
    // With accentSelection the selected tint follows the album palette; otherwise it is the fixed
    // cyan. The same accent colours the focus border.
    val accent = if (accentSelection) LocalDynamicPalette.current.primary else CeruColors.cyan
    // Danger wins over selected, so a selected danger pill stays red.
    val restColor = when {
        isDanger -> CeruColors.danger.copy(alpha = 0.16f)
        selected -> accent.copy(alpha = 0.2f)
        else -> CeruColors.surfaceElevated
    }
    val textColor = when {
        isDanger -> CeruColors.danger
        selected -> accent
        else -> CeruColors.textPrimary
    }
    // A primary pill keeps both container colours transparent so the brush drawn by the Row shows
    // through. It uses a white focus border against the brush and OnPrimary content.
    TvFocusableSurface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(99.dp),
        containerColor = if (isPrimary) Color.Transparent else restColor,
        focusedContainerColor = if (isPrimary) Color.Transparent else CeruColors.surfaceFocused,
        selected = selected,
        focusedScale = 1.06f,
        focusedBorderColor = if (isPrimary) Color.White else accent,
        contentColor = if (isPrimary) OnPrimary else textColor,
    ) {
        // The brush sits inside the surface's clip, so it takes the pill shape.
        // wrapContentHeight(unbounded = true) lets the row keep its natural height even when the
        // caller offers less.
        Row(
            modifier = (if (isPrimary) Modifier.background(CeruColors.primaryButtonBrush) else Modifier)
                .wrapContentHeight(unbounded = true)
                .padding(horizontal = horizontalPadding, vertical = verticalPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without an icon no spacer is added, so the text starts right at the padding.
            if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(iconPadding))
            }
            // Colour comes from the provided LocalContentColor. Primary and selected pills use a
            // heavier weight.
            Text(
                text,
                color = LocalContentColor.current,
                fontSize = 14.sp,
                fontWeight = if (isPrimary || selected) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** A round focusable icon button; [primary] fills it with the primary brush (the play button). */
@Composable
fun TvIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    size: Dp = 44.dp,
    tint: Color = CeruColors.textPrimary,
    primary: Boolean = false,
) {
    // Non-primary buttons rest on a faint translucent white.
    TvFocusableSurface(
        onClick = onClick,
        modifier = Modifier.size(size),
        shape = CircleShape,
        containerColor = if (primary) Color.Transparent else Color(0x1FFFFFFF),
        focusedContainerColor = if (primary) Color.Transparent else CeruColors.surfaceFocused,
        focusedScale = 1.1f,
        focusedBorderColor = if (primary) Color.White else CeruColors.cyan,
    ) {
        Box(
            modifier = (if (primary) Modifier.background(CeruColors.primaryButtonBrush) else Modifier).fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is half the button: 44 dp gives 22 dp. A primary button forces OnPrimary
            // over the brush and ignores tint.
            Icon(icon, contentDescription = contentDescription, modifier = Modifier.size(size * 0.5f), tint = if (primary) OnPrimary else tint)
        }
    }
}

/**
 * A song list row: 1-based position, cover, name and singer, source and duration, then the
 * favourite and (when given) add-to-playlist buttons. [isActive] marks the song now playing.
 */
@Composable
fun TvSongRow(
    index: Int,
    song: SongItem,
    isActive: Boolean,
    isFavorite: Boolean,
    onPlay: () -> Unit,
    onToggleFavorite: () -> Unit,
    onAddToPlaylist: (() -> Unit)? = null,
) {
    // The song surface, the favourite button and, when given, the add button are separate focus
    // targets placed side by side.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Weight gives the song surface whatever width the buttons leave. The active song gets a
        // tinted background and the selected flag.
        TvFocusableSurface(
            onClick = onPlay,
            modifier = Modifier.weight(1f),
            containerColor = if (isActive) CeruColors.accent.copy(alpha = 0.16f) else CeruColors.surface,
            selected = isActive,
            focusedScale = 1.015f,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // index is zero-based and shown as index + 1. The fixed 30 dp width keeps the
                // covers aligned whatever the number's width.
                Text(
                    "${index + 1}",
                    color = if (isActive) CeruColors.cyan else CeruColors.textMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.width(30.dp),
                )
                // sizePx = 120 decodes a small bitmap for the 42 dp cover.
                AlbumArtwork(imageUrl = song.img, modifier = Modifier.size(42.dp), corner = 8.dp, sizePx = 120)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        song.name,
                        color = if (isActive) CeruColors.cyan else CeruColors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(song.singer, color = CeruColors.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.width(8.dp))
                SourceTag(song.source)
                Spacer(Modifier.width(10.dp))
                Text(song.interval, color = CeruColors.textMuted, fontSize = 12.sp)
            }
        }
        // The icon, its label and its tint all switch on isFavorite.
        TvIconButton(
            if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
            if (isFavorite) "取消喜欢" else "喜欢",
            onToggleFavorite,
            size = 40.dp,
            tint = if (isFavorite) CeruColors.favoritePink else CeruColors.textSecondary,
        )
        // Rows without a handler get no add button, which leaves the song surface wider.
        if (onAddToPlaylist != null) {
            TvIconButton(Icons.AutoMirrored.Filled.PlaylistAdd, "加入歌单", onAddToPlaylist, size = 40.dp, tint = CeruColors.textSecondary)
        }
    }
}

/** Cover art through Coil, cropped into a rounded box, over a plain note placeholder. */
@Composable
fun AlbumArtwork(imageUrl: String?, modifier: Modifier = Modifier, corner: Dp = 12.dp, sizePx: Int = 300) {
    // Clipping before the background shapes both the placeholder and the image.
    Box(
        modifier = modifier.clip(RoundedCornerShape(corner)).background(CeruColors.surfaceElevated),
        contentAlignment = Alignment.Center,
    ) {
        // The note is drawn first and the image covers it once loaded. A null or blank URL leaves
        // only the note.
        Icon(Icons.Default.MusicNote, contentDescription = null, tint = CeruColors.textMuted, modifier = Modifier.fillMaxSize(0.42f))
        if (!imageUrl.isNullOrBlank()) {
            // size(sizePx) has Coil decode at that pixel size rather than at the image's own size,
            // and crossfade fades it in. Crop fills the box and cuts the overflow.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current).data(imageUrl).size(sizePx).crossfade(true).build(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/** A small label chip; a source id such as "wy" shows as its name. */
@Composable
fun SourceTag(source: String) {
    // The padding comes after clip and background, so it lies inside the tinted chip.
    Text(
        formatMusicSourceLabel(source),
        color = CeruColors.cyan,
        fontSize = 11.sp,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(CeruColors.accent.copy(alpha = 0.14f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
    )
}

/** The bottom bar while a song is loaded: cover, name, singer and progress (OK expands), play/pause and next. */
@Composable
fun MiniPlayerBar(
    state: PlaybackUiState,
    onExpand: () -> Unit,
    onTogglePlayPause: () -> Unit,
    onNext: () -> Unit,
) {
    // May be null; the texts then fall back to "" and the artwork to its placeholder.
    val song = state.currentSong
    // 30000 of 120000 ms gives 0.25. A duration of 0 (unknown) gives an empty bar, and the clamp
    // keeps a position past the duration at full.
    val progress = if (state.durationMs > 0L) (state.positionMs.toFloat() / state.durationMs).coerceIn(0f, 1f) else 0f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(CeruColors.surfaceElevated.copy(alpha = 0.94f))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Transparent at rest, so this area only shows as a surface while focused. OK on it calls
        // onExpand.
        TvFocusableSurface(onClick = onExpand, modifier = Modifier.weight(1f), containerColor = Color.Transparent, focusedScale = 1.01f) {
            Row(modifier = Modifier.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                AlbumArtwork(imageUrl = song?.img, modifier = Modifier.size(44.dp), corner = 8.dp, sizePx = 120)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(song?.name.orEmpty(), color = CeruColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(song?.singer.orEmpty(), color = CeruColors.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(5.dp))
                    // A 3 dp track in faint white. The inner box takes the progress fraction of
                    // its width.
                    Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(99.dp)).background(Color.White.copy(alpha = 0.16f))) {
                        Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(CeruColors.primaryButtonBrush))
                    }
                }
            }
        }
        // The icon follows isPlaying while the action is always the toggle.
        TvIconButton(
            if (state.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
            "播放/暂停",
            onTogglePlayPause,
            size = 44.dp,
            primary = true,
        )
        TvIconButton(Icons.Default.SkipNext, "下一首", onNext, size = 40.dp)
    }
}

/** A scannable QR code of [content]: dark modules on white with a quiet zone, [size] square. */
@Composable
fun QrCodeImage(content: String, size: Dp, modifier: Modifier = Modifier) {
    // Rounds to whole pixels so the bitmap matches the drawn size.
    val sizePx = with(LocalDensity.current) { size.roundToPx() }
    // Encoding runs again only when the content or pixel size changes, not on every recomposition.
    val bitmap = remember(content, sizePx) { qrCodeBitmap(content, sizePx).asImageBitmap() }
    // FilterQuality.None keeps module edges sharp if the bitmap is scaled.
    Image(
        bitmap = bitmap,
        contentDescription = content,
        modifier = modifier.size(size),
        filterQuality = FilterQuality.None,
    )
}

/** Encodes [content] with zxing at [sizePx] square (modules are whole pixels, centred). */
internal fun qrCodeBitmap(content: String, sizePx: Int): Bitmap {
    // UTF-8 lets non-ASCII content encode. MARGIN sets a quiet zone 2 modules wide.
    val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 2)
    // zxing may return a matrix larger than asked when sizePx is too small for the code, so the
    // matrix's own width and height are used below.
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
    // Row-major: index i is x = i % width and y = i / width. With width 200, i = 401 is (1, 2),
    // the order createBitmap expects.
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix[i % matrix.width, i / matrix.width]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    // ARGB_8888 matches the full ARGB ints in pixels.
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}
