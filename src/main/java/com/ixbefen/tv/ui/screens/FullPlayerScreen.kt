/*
 * Draws the fullscreen now-playing screen from a PlaybackUiState snapshot and the TV settings, and
 * sends every user action out through callbacks instead of changing playback itself. The only
 * state it owns is a few remembered flags: queue or lyrics panel, the inline quality row, and the
 * source dialog. Playback data first becomes derived values such as the deduplicated source
 * options, the progress fraction and the accent colours. These feed one layered Box holding a
 * mode-specific background, a left column with artwork, metadata, progress and transport controls,
 * a right panel with the queue or lyrics, and an optional source dialog on top. The visual mode
 * picks the background, the artwork style and the colours, and decides whether lyric changes
 * animate and whether the lyric edges fade.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.ixbefen.tv.data.PlayerVisualStyle
import com.ixbefen.tv.data.TvSettingsState
import com.ixbefen.tv.data.VisualMode
import com.ixbefen.tv.data.model.PlayMode
import com.ixbefen.tv.data.model.PluginRecord
import com.ixbefen.tv.data.model.SongItem
import com.ixbefen.tv.data.model.formatMusicSourceLabel
import com.ixbefen.tv.player.PlaybackUiState
import com.ixbefen.tv.ui.components.AlbumArtwork
import com.ixbefen.tv.ui.components.TvFocusableSurface
import com.ixbefen.tv.ui.components.TvIconButton
import com.ixbefen.tv.ui.components.TvPillButton
import com.ixbefen.tv.ui.effects.CinemaCoverShowcase
import com.ixbefen.tv.ui.effects.CinemaSpectrumVisualizer
import com.ixbefen.tv.ui.effects.FluidAuroraBackground
import com.ixbefen.tv.ui.effects.VinylTurntableArtwork
import com.ixbefen.tv.ui.theme.CeruColors
import com.ixbefen.tv.ui.theme.LocalDynamicPalette
import java.util.Locale

/**
 * Quality identifiers offered in the inline quality row. Each one is passed to onSwitchQuality
 * exactly as written here, and it is compared case-insensitively against playback.activeQuality to
 * mark the selected pill.
 */
private val PLAYER_QUALITIES = listOf("128k", "320k", "flac", "flac24bit", "hires")

/**
 * Fullscreen player: cover art, progress bar and transport controls on the left,
 * play queue or synced lyrics on the right.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FullPlayerScreen(
    playback: PlaybackUiState,
    settings: TvSettingsState,
    plugins: List<PluginRecord>,
    isFavorite: Boolean,
    onClose: () -> Unit,
    onTogglePlayPause: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onSeekBy: (Long) -> Unit,
    onCyclePlayMode: () -> Unit,
    onSwitchQuality: (String) -> Unit,
    onSwitchSource: (String) -> Unit,
    onToggleFavorite: (SongItem) -> Unit,
    onPlayQueueIndex: (Int) -> Unit,
    onCycleVisualMode: () -> Unit,
    onTogglePlayerStyle: () -> Unit,
) {
    // With no current song the composable returns before emitting any UI, so the screen is blank.
    // The rest of the function can therefore use song as non-null.
    val song = playback.currentSong ?: return
    val context = LocalContext.current
    val isPerformance = settings.visualMode == VisualMode.PERFORMANCE
    val isCinema = settings.visualMode == VisualMode.CINEMA
    val dynamicPalette = LocalDynamicPalette.current
    var showQueue by remember { mutableStateOf(false) }
    var showQualityMenu by remember { mutableStateOf(false) }
    var showSourcePicker by remember { mutableStateOf(false) }

    // A blank activeSource falls back to the song's own source, so the chip and the dialog always
    // have an id to show when either value is set.
    val activeSourceId = playback.activeSource.ifBlank { song.source }
    val activeSourceLabel = formatMusicSourceLabel(activeSourceId)
    // Recomputed only when the plugin list or the active source id changes. Each entry pairs a
    // normalized source id with its display label, in the order the enabled plugins list them.
    val sourceOptions = remember(plugins, activeSourceId) {
        buildList {
            // The linked set keeps first-seen order and drops repeated ids. When two enabled
            // plugins expose the same id, the first plugin's label wins.
            val seen = linkedSetOf<String>()
            plugins.filter { it.enabled }.forEach { plugin ->
                plugin.sources.forEach { source ->
                    val sid = source.sourceId.trim().lowercase()
                    if (sid.isNotBlank() && seen.add(sid)) {
                        // The label comes from the source's own name, falling back to the plugin
                        // name when the source name is blank.
                        add(sid to formatMusicSourceLabel(sid, source.name.ifBlank { plugin.name }))
                    }
                }
            }
            // The current source always appears first, even without a plugin providing it
            val currentSid = activeSourceId.trim().lowercase()
            // seen.add returns false when an enabled plugin already listed this id. In that case
            // the current source keeps its plugin position and is not moved to index 0. Only an id
            // no plugin provides is inserted at the front.
            if (currentSid.isNotBlank() && seen.add(currentSid)) {
                add(0, currentSid to formatMusicSourceLabel(currentSid))
            }
        }
    }

    // Shared between the scroll effect below and the lyrics LazyColumn, so the effect can drive
    // the list's position.
    val lyricsListState = rememberLazyListState()
    // Re-runs whenever the active lyric line or the performance flag changes, and cancels any
    // scroll still in flight from the previous run. The target keeps two earlier lines above the
    // active one: active index 5 scrolls to item 3, while index 1 clamps to item 0. A negative
    // index or an empty lyric list skips the scroll.
    LaunchedEffect(playback.activeLyricIndex, isPerformance) {
        if (playback.activeLyricIndex >= 0 && playback.lyrics.isNotEmpty()) {
            val targetIndex = (playback.activeLyricIndex - 2).coerceAtLeast(0)
            // Performance mode jumps straight to the item with no animation frames. The other
            // modes animate the scroll.
            if (isPerformance) lyricsListState.scrollToItem(targetIndex)
            else lyricsListState.animateScrollToItem(targetIndex)
        }
    }

    // Define accent color scheme for different visual modes
    val iconAccent = if (isCinema) dynamicPalette.primary else CeruColors.cyan
    // Used only as the fill of the progress bar. Cinema mode derives the gradient from the
    // artwork's dynamic palette, and other modes use the fixed theme brush.
    val accentBrush = if (isCinema) {
        Brush.horizontalGradient(listOf(dynamicPalette.primary, dynamicPalette.secondary, Color.White))
    } else {
        CeruColors.primaryButtonBrush
    }

    // Children are drawn in declaration order: the mode background first, then the content column,
    // then the source dialog last so it sits above everything.
    Box(modifier = Modifier.fillMaxSize().background(CeruColors.bg), contentAlignment = Alignment.TopStart) {
        // Immersive Background
        when (settings.visualMode) {
            // The aurora background takes the palette, the playing flag and the cover URL, so it
            // can react to the current track and to whether it is playing.
            VisualMode.CINEMA -> {
                FluidAuroraBackground(dynamicPalette, playback.isPlaying, song.img, 1f)
            }
            // Standard mode stretches a tiny copy of the cover over the whole screen and darkens
            // it with two gradient scrims.
            VisualMode.STANDARD -> {
                if (song.img.isNotBlank()) {
                    // The request is rebuilt only when the image URL changes. Decoding at 20×20
                    // pixels and then cropping that image to full screen yields a very low-detail
                    // colour wash instead of a sharp picture. The crossfade smooths the switch
                    // between tracks.
                    val request = remember(song.img) {
                        ImageRequest.Builder(context)
                            .data(song.img)
                            .size(20, 20)
                            .crossfade(350)
                            .build()
                    }
                    // FilterQuality.High smooths the heavy upscale of the 20×20 decode. The alpha
                    // of 0.55 lets the base background colour show through.
                    AsyncImage(
                        model = request,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().alpha(0.55f),
                        contentScale = ContentScale.Crop,
                        filterQuality = FilterQuality.High
                    )
                }
                // The vertical scrim is drawn over the image and darkens it top to bottom, so
                // white text stays readable whatever the cover looks like.
                Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xA6060A14), Color(0x99091020), Color(0xDB050810)))))
                // The horizontal scrim darkens both side edges more than the centre, which frames
                // the two content columns.
                Box(modifier = Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0x88050812), Color(0x33050812), Color(0x88050812)))))
            }
            // Performance mode draws no extra background layer, leaving only the plain bg colour
            // of the outer Box.
            VisualMode.PERFORMANCE -> {}
        }

        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 34.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header / Toolbar
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The back pill only calls onClose. Closing the screen is left to the caller.
                TvPillButton("\u8fd4\u56de", onClose, icon = Icons.AutoMirrored.Filled.ArrowBack)

                // The right-hand toolbar cluster holds the style, visual mode, quality and queue
                // pills.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The style toggle appears only in cinema mode, because the vinyl and
                    // cover-showcase artwork below is only chosen when isCinema is true. Its label
                    // and icon follow the current playerVisualStyle.
                    if (isCinema) {
                        TvPillButton(
                            text = if (settings.playerVisualStyle == PlayerVisualStyle.VINYL) "\u9ed1\u80f6\u5531\u7247" else "\u6c89\u6d78\u5c01\u9762",
                            onClick = onTogglePlayerStyle,
                            icon = if (settings.playerVisualStyle == PlayerVisualStyle.VINYL) Icons.Default.Album else Icons.Default.Photo,
                            selected = true,
                            iconPadding = 12.dp
                        )
                    }
                    // Shows the current mode's shortLabel. The pill is marked selected only while
                    // in cinema mode.
                    TvPillButton("\u753b\u8d28: ${settings.visualMode.shortLabel}", onCycleVisualMode, icon = Icons.Default.AutoAwesome, selected = isCinema, iconPadding = 12.dp)
                    // Toggles the inline quality row and stays highlighted while that row is open.
                    // The active quality is shown uppercased.
                    TvPillButton("\u97f3\u8d28: ${playback.activeQuality.uppercase()}", { showQualityMenu = !showQualityMenu }, icon = Icons.Default.HighQuality, selected = showQualityMenu, iconPadding = 12.dp)
                    // Toggles between the queue and lyrics panels. While lyrics are visible the
                    // label includes the queue size. While the queue is open it shows a different
                    // label.
                    TvPillButton(text = if (showQueue) "\u6b4c\u8bcd" else "\u961f\u5217 (${playback.queue.size})", onClick = { showQueue = !showQueue }, icon = Icons.AutoMirrored.Filled.QueueMusic, selected = showQueue, iconPadding = 12.dp)
                }
            }

            // The inline quality row sits directly under the toolbar and only exists while
            // showQualityMenu is true.
            if (showQualityMenu) {
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    Text("\u5207\u6362\u97f3\u8d28\uff1a", color = CeruColors.textSecondary, fontSize = 13.sp)
                    Spacer(Modifier.width(8.dp))
                    // Picking a quality first reports it through onSwitchQuality, then closes the
                    // row. Because selection ignores case, an activeQuality of "FLAC" highlights
                    // the "flac" pill.
                    PLAYER_QUALITIES.forEach { q ->
                        TvPillButton(q.uppercase(), { onSwitchQuality(q); showQualityMenu = false }, modifier = Modifier.padding(start = 6.dp), selected = playback.activeQuality.equals(q, ignoreCase = true))
                    }
                }
            }

            // This gap is always present, whether or not the quality row is shown.
            Spacer(Modifier.height(8.dp))

            // Main Content Row
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(40.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // LEFT SIDE: Retro Vinyl Turntable or Immersive Showcase Artwork
                Column(
                    modifier = Modifier.weight(0.43f).fillMaxHeight(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // This value reaches only CinemaCoverShowcase. The vinyl branch uses a fixed
                    // 212dp, and the standard branch hardcodes 200dp.
                    val artworkSize = if (isCinema) 188.dp else 200.dp
                    // Vinyl artwork requires both cinema mode and the VINYL style. Cinema mode
                    // with the other style falls through to the cover showcase.
                    if (isCinema && settings.playerVisualStyle == PlayerVisualStyle.VINYL) {
                        VinylTurntableArtwork(
                            artworkUrl = song.img,
                            dynamicPalette = dynamicPalette,
                            isPlaying = playback.isPlaying,
                            size = 212.dp
                        )
                    } else if (isCinema) {
                        CinemaCoverShowcase(
                            artworkUrl = song.img,
                            dynamicPalette = dynamicPalette,
                            isPlaying = playback.isPlaying,
                            size = artworkSize
                        )
                    } else {
                        // Used for standard and performance modes. It shows a plain bordered cover
                        // and adds a glow only outside performance mode.
                        Box(contentAlignment = Alignment.Center) {
                            // Soft glow behind the cover, brighter while playing
                            if (!isPerformance) {
                                Box(
                                    modifier = Modifier
                                        .size(230.dp)
                                        .background(
                                            Brush.radialGradient(listOf(Color(if (playback.isPlaying) 0x4038BDF8 else 0x2038BDF8), Color.Transparent)),
                                            CircleShape
                                        )
                                )
                            }
                            // The border brush switches with the playing state, so a paused track
                            // gets the resting card border.
                            Box(
                                modifier = Modifier
                                    .size(200.dp)
                                    .clip(RoundedCornerShape(24.dp))
                                    .border(1.8.dp, if (playback.isPlaying) CeruColors.focusBorderBrush else CeruColors.cardRestBorderBrush, RoundedCornerShape(24.dp))
                            ) {
                                // The artwork's corner radius matches the 24dp clip and border of
                                // the surrounding Box.
                                AlbumArtwork(
                                    imageUrl = song.img,
                                    modifier = Modifier.fillMaxSize(),
                                    corner = 24.dp,
                                    sizePx = 480
                                )
                            }
                        }
                    }

                    // Cinema mode uses a tighter gap here because its spectrum visualizer adds
                    // extra height further down the column.
                    Spacer(Modifier.height(if (isCinema) 6.dp else 12.dp))

                    // Song title, artist and source chip
                    Text(song.name, color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The title above is limited to one line with an ellipsis, so a long name
                    // cannot push the rest of the column down.
                    Spacer(Modifier.height(4.dp))
                    // The artist name and the source chip share one row.
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight with fill = false lets the artist name take only the width it
                        // needs, but shrink and ellipsize when it is long. This keeps the source
                        // chip beside it always visible.
                        Text(song.singer, modifier = Modifier.weight(1f, fill = false), color = Color.White.copy(alpha = 0.80f), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The chip shows the resolved source label and opens the source picker
                        // dialog. Its colours are derived from iconAccent, so they follow the
                        // cinema palette.
                        TvFocusableSurface(
                            onClick = { showSourcePicker = true },
                            shape = RoundedCornerShape(8.dp),
                            containerColor = iconAccent.copy(alpha = 0.18f),
                            focusedContainerColor = iconAccent.copy(alpha = 0.36f),
                            focusedScale = 1.08f,
                            focusedBorderColor = iconAccent.copy(alpha = 0.48f),
                            contentColor = Color.White
                        ) { _ ->
                            Text(
                                activeSourceLabel,
                                color = iconAccent,
                                fontSize = 12.sp,
                                maxLines = 1,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                            )
                        }
                    }

                    // Copying to locals lets the null checks smart-cast. An error always takes
                    // precedence, so a status message is hidden whenever an error is present.
                    val errorMessage = playback.errorMessage
                    val statusMessage = playback.statusMessage
                    if (errorMessage != null) {
                        Spacer(Modifier.height(4.dp))
                        // Errors are capped at two lines so a long message cannot push the
                        // progress bar and controls out of the column.
                        Text(errorMessage, color = CeruColors.danger, fontSize = 12.sp, maxLines = 2)
                    } else if (statusMessage != null) {
                        Spacer(Modifier.height(4.dp))
                        Text(statusMessage, color = iconAccent, fontSize = 12.sp)
                    }

                    if (isCinema) {
                        Spacer(Modifier.height(8.dp))
                        // The spectrum visualizer appears only in cinema mode. It spans 92% of the
                        // column width and is 24dp tall.
                        CinemaSpectrumVisualizer(playback.isPlaying, dynamicPalette, 28, Modifier.fillMaxWidth(0.92f).height(24.dp))
                        Spacer(Modifier.height(6.dp))
                    } else {
                        // Without the visualizer, a single larger gap keeps the progress bar at a
                        // similar offset.
                        Spacer(Modifier.height(14.dp))
                    }

                    // Progress bar: left/right seeks by 10 seconds, click toggles playback
                    val progress = if (playback.durationMs > 0L) {
                        (playback.positionMs.toFloat() / playback.durationMs).coerceIn(0f, 1f)
                    } else 0f
                    // The progress fraction computed just above is 0 when the duration is not
                    // positive, which avoids a division by zero. Otherwise it is clamped to 0..1:
                    // 90,000 ms of 180,000 ms gives 0.5, and a position past the duration gives 1.
                    // Clicking the bar toggles play and pause rather than seeking to a point.
                    TvFocusableSurface(
                        onClick = onTogglePlayPause,
                        modifier = Modifier.fillMaxWidth().onPreviewKeyEvent { event ->
                            if (event.type == KeyEventType.KeyDown) {
                                // Only KeyDown is handled. Returning true for left and right
                                // consumes the event before focus navigation sees it, so those
                                // keys seek instead of moving focus. Other keys and key-up events
                                // pass through.
                                when (event.key) {
                                    Key.DirectionLeft -> {
                                        // Seeks are relative, 10,000 ms per press. The callback
                                        // handles clamping and the actual seek.
                                        onSeekBy(-10_000L)
                                        true
                                    }
                                    Key.DirectionRight -> {
                                        onSeekBy(10_000L)
                                        true
                                    }
                                    else -> false
                                }
                            } else false
                        },
                        shape = RoundedCornerShape(12.dp),
                        containerColor = Color.Transparent,
                        focusedContainerColor = Color(0x66172440),
                        focusedScale = 1.02f,
                        focusedBorderColor = Color.Transparent
                    ) { focused ->
                        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 5.dp)) {
                            // The track thickens when the surface has focus, which shows that the
                            // left and right keys will now seek.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(if (focused) 7.dp else 4.5.dp)
                                    .clip(RoundedCornerShape(99.dp))
                                    .background(Color.White.copy(alpha = 0.2f))
                            ) {
                                // The filled width is the progress fraction of the track. With a
                                // fraction of 0 the fill has zero width and draws nothing.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth(progress)
                                        .fillMaxHeight()
                                        .clip(RoundedCornerShape(99.dp))
                                        .background(accentBrush)
                                )
                            }
                            Spacer(Modifier.height(5.dp))
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                // Elapsed and total times both go through formatMs, so they share
                                // the same mm:ss format.
                                Text(formatMs(playback.positionMs), color = Color.White.copy(alpha = 0.74f), fontSize = 11.5.sp)
                                if (focused) {
                                    // The seek hint is shown only while the bar has focus, sitting
                                    // between the two timestamps.
                                    Text("\u2190 \u5feb\u900010s / \u5feb\u8fdb10s \u2192", color = iconAccent, fontSize = 11.sp)
                                }
                                Text(formatMs(playback.durationMs), color = Color.White.copy(alpha = 0.74f), fontSize = 11.5.sp)
                            }
                        }
                    }

                    Spacer(Modifier.height(8.dp))

                    // Transport controls
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The favourite button passes the current song to the callback. The
                        // isFavorite parameter decides the icon and the tint.
                        TvIconButton(
                            if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            "\u6536\u85cf",
                            { onToggleFavorite(song) },
                            size = 40.dp,
                            tint = if (isFavorite) CeruColors.danger else Color.White
                        )
                        // The previous and next buttons call their callbacks directly, with no
                        // checks on the queue position.
                        TvIconButton(Icons.Default.SkipPrevious, "\u4e0a\u4e00\u9996", onPrevious, size = 44.dp)
                        // While loading, a spinner takes the play button's place in a box of the
                        // same 54dp size, so the row does not shift. The play button cannot be
                        // pressed until loading ends.
                        if (playback.isLoading) {
                            Box(modifier = Modifier.size(54.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(color = iconAccent)
                            }
                        } else {
                            TvIconButton(
                                if (playback.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                "\u64ad\u653e/\u6682\u505c",
                                onTogglePlayPause,
                                size = 54.dp,
                                primary = true
                            )
                        }
                        TvIconButton(Icons.Default.SkipNext, "\u4e0b\u4e00\u9996", onNext, size = 44.dp)
                        // This when is exhaustive over PlayMode, so adding a new mode will not
                        // compile until it is given an icon here.
                        val playModeIcon = when (playback.playMode) {
                            PlayMode.LIST_LOOP -> Icons.Default.Repeat
                            PlayMode.SINGLE_LOOP -> Icons.Default.RepeatOne
                            PlayMode.SHUFFLE -> Icons.Default.Shuffle
                        }
                        // The mode's label doubles as the button's content description. Pressing
                        // it only asks the caller to advance the mode.
                        TvIconButton(playModeIcon, playback.playMode.label, onCyclePlayMode, size = 40.dp)
                    }
                }

                // RIGHT SIDE: Lyrics / Queue Panel
                Box(modifier = Modifier.weight(0.57f).fillMaxHeight()) {
                    // The queue panel takes precedence over lyrics whenever it is toggled on.
                    // Lyrics show only when the queue is hidden and lines exist.
                    if (showQueue) {
                        // Immersive Queue Panel
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(RoundedCornerShape(18.dp))
                                .background(if (isCinema) dynamicPalette.ambientDark.copy(alpha = 0.76f) else Color(0xB8091224))
                                .border(1.dp, if (isCinema) dynamicPalette.primary.copy(alpha = 0.34f) else Color(0x28FFFFFF), RoundedCornerShape(18.dp))
                                .padding(16.dp)
                        ) {
                            // The header repeats the queue size shown on the toolbar pill.
                            Text("\u5f53\u524d\u64ad\u653e\u961f\u5217 (${playback.queue.size})", color = CeruColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(10.dp))

                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // Keys combine uniqueKey with the position because the same song
                                // can appear twice in the queue. Entries at 2 and 5 get keys "k_2"
                                // and "k_5", and LazyColumn requires keys to be unique. Only the
                                // playing slot (currentIndex) is highlighted, not its duplicates.
                                itemsIndexed(playback.queue, key = { index, item -> "${item.uniqueKey}_$index" }) { index, _ ->
                                    // Clicking reports the queue position, not the song, so
                                    // onPlayQueueIndex receives the index within playback.queue.
                                    PlayQueueRow(index, playback.queue, playback, iconAccent, onPlayQueueIndex)
                                }
                            }
                        }
                    } else if (playback.lyrics.isNotEmpty()) {
                        // Lyrics Presentation, faded out at the top and bottom edges outside performance mode
                        val lyrics = playback.lyrics
                        // Outside performance mode, lyric lines fade out at the top and bottom
                        // edges. Performance mode skips the offscreen layer and the mask entirely.
                        Box(
                            modifier = Modifier.fillMaxSize().then(
                                if (!isPerformance) {
                                    // Offscreen compositing makes the DstIn mask act only on this
                                    // layer's own pixels. Without it, the mask would also blank
                                    // the background behind the lyrics. The gradient keeps the
                                    // full lyrics between 14% and 84% of the height and fades them
                                    // to transparent at both ends.
                                    Modifier
                                        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                                        .drawWithContent {
                                            // The content must be drawn before the mask rectangle,
                                            // because DstIn keeps the already-drawn destination
                                            // only where the mask is opaque.
                                            drawContent()
                                            drawRect(
                                                brush = Brush.verticalGradient(
                                                    0f to Color.Transparent,
                                                    0.14f to Color.Black,
                                                    0.84f to Color.Black,
                                                    1f to Color.Transparent
                                                ),
                                                blendMode = BlendMode.DstIn
                                            )
                                        }
                                } else Modifier
                            )
                        ) {
                            // The 110dp vertical padding lets the first and last lines scroll away
                            // from the faded edges. Together with the effect's index-2 target,
                            // this keeps the active line a couple of rows down from the top.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                state = lyricsListState,
                                contentPadding = PaddingValues(vertical = 110.dp),
                                verticalArrangement = Arrangement.spacedBy(20.dp)
                            ) {
                                // Items have no explicit keys. Identity follows the index, which
                                // matches how activeLyricIndex is compared.
                                itemsIndexed(lyrics) { index, _ ->
                                    // Cinema mode colours the active line with the palette, scales
                                    // lines by their distance from it and glows it; translations
                                    // show under their line when the setting is on.
                                    LyricItemContent(lyrics, playback, isCinema, isPerformance, settings, dynamicPalette)(this, index)
                                }
                            }
                        }
                    } else {
                        // The placeholder shows when there are no lyric lines and the queue is
                        // hidden. It is scaled by the same lyricFontScale.
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                "\u7eaf\u97f3\u4e50\u6216\u6682\u65e0\u540c\u6b65\u6b4c\u8bcd\n\u5c3d\u60c5\u4eab\u53d7\u97f3\u4e50",
                                color = Color.White.copy(alpha = 0.65f),
                                fontSize = (settings.lyricFontScale * 20f).sp,
                                lineHeight = (settings.lyricFontScale * 32f).sp
                            )
                        }
                    }
                }
            }
        }

        // The source dialog is drawn after the main column, so it sits on top. Its visibility is
        // controlled only by showSourcePicker.
        if (showSourcePicker) {
            // The dialog has no confirm action. It closes through the dismiss pill, an outside
            // dismiss request, or choosing a source.
            AlertDialog(
                onDismissRequest = { showSourcePicker = false },
                confirmButton = {},
                dismissButton = {
                    TvPillButton("\u5173\u95ed", { showSourcePicker = false })
                },
                title = {
                    Column {
                        Text("\u5207\u6362\u5f53\u524d\u6b4c\u66f2\u97f3\u6e90", color = CeruColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(3.dp))
                        // The subtitle shows the song, the singer and the resolved source label on
                        // one line, ellipsized.
                        Text(
                            "${song.name} - ${song.singer}\uff08\u5f53\u524d\uff1a$activeSourceLabel\uff09",
                            color = CeruColors.textSecondary,
                            fontSize = 12.5.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                },
                text = {
                    if (sourceOptions.isEmpty()) {
                        // Shown only when the option list is empty. That happens only when no
                        // enabled plugin exposes a source and the active source id is also blank.
                        Text("\u5c1a\u672a\u5b89\u88c5\u53ef\u7528\u97f3\u6e90\u63d2\u4ef6\uff0c\u8bf7\u5148\u5728\u300c\u97f3\u6e90\u4e2d\u5fc3\u300d\u5b89\u88c5", color = CeruColors.textSecondary)
                    } else {
                        // FlowRow wraps the source pills onto extra rows when there are too many
                        // for one line.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Choosing a source reports its normalized id and closes the dialog. A
                            // pill is marked selected when its id matches activeSourceId, ignoring
                            // case.
                            sourceOptions.forEach { (sourceId, label) ->
                                TvPillButton(
                                    text = label,
                                    onClick = {
                                        onSwitchSource(sourceId)
                                        showSourcePicker = false
                                    },
                                    selected = sourceId.equals(activeSourceId, ignoreCase = true)
                                )
                            }
                        }
                    }
                },
                containerColor = if (isCinema) dynamicPalette.ambientDark.copy(alpha = 0.96f) else CeruColors.surfaceElevated
            )
        }
    }
}

/**
 * Converts milliseconds to zero-padded mm:ss using integer division, with negative inputs clamped
 * to zero. 59,999 ms becomes "00:59". Minutes never roll over into hours, so 3,725,000 ms becomes
 * "62:05". Locale.US keeps the digits ASCII on every device locale.
 */
private fun formatMs(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "%02d:%02d".format(Locale.US, s / 60, s % 60)
}
