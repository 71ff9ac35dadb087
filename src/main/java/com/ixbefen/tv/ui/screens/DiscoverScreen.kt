/*
 * Renders the TV discover page: a header, a row of music-source choices, recent plays, chart
 * playlists, tag filters and a grid of playlists. When a playlist is open, it shows that
 * playlist's detail view and song list instead. DiscoverScreen reads everything from
 * DiscoverUiState and its other parameters, and every user action leaves through a callback, so
 * the screen keeps no state beyond the remembered source options and scroll positions. Each
 * private composable below draws one section and forwards its clicks upward. Opening a playlist
 * replaces the whole page until the state no longer holds an opened playlist.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixbefen.tv.data.model.PlaylistSummary
import com.ixbefen.tv.data.model.PluginRecord
import com.ixbefen.tv.data.model.SongItem
import com.ixbefen.tv.data.model.formatMusicSourceLabel
import com.ixbefen.tv.ui.DiscoverUiState
import com.ixbefen.tv.ui.components.AlbumArtwork
import com.ixbefen.tv.ui.components.SourceTag
import com.ixbefen.tv.ui.components.TvFocusableSurface
import com.ixbefen.tv.ui.components.TvPillButton
import com.ixbefen.tv.ui.components.TvSongRow
import com.ixbefen.tv.ui.theme.CeruColors

/**
 * Tag labels shown by TagRow in this order; the first entry acts as the "all" tag and counts as
 * active when the state has no selected tag.
 */
internal val PLAYLIST_TAGS = listOf("全部", "华语", "流行", "欧美", "古风", "轻音乐", "摇滚", "民谣", "怀旧")

/**
 * Optional sections such as recent plays and charts are added to the LazyColumn only when their
 * lists are non-empty, so the item count changes with the data.
 */
@Composable
fun DiscoverScreen(
    state: DiscoverUiState,
    plugins: List<PluginRecord>,
    activePlugin: PluginRecord?,
    recentPlays: List<SongItem>,
    currentSongKey: String?,
    favoriteKeys: Set<String>,
    onSelectSource: (String) -> Unit,
    onSelectTag: (String) -> Unit,
    onRefresh: () -> Unit,
    onOpenPlaylist: (PlaylistSummary) -> Unit,
    onClosePlaylist: () -> Unit,
    onPlaySong: (SongItem, List<SongItem>) -> Unit,
    onToggleFavorite: (SongItem) -> Unit,
    onAddToPlaylist: (SongItem) -> Unit,
    onGoToPlugins: () -> Unit
) {
    // An opened playlist takes over the screen: the detail view is drawn instead of the discovery
    // list, and the early return skips everything below.
    if (state.openedPlaylist != null) {
        PlaylistDetailView(
            summary = state.openedPlaylist,
            songs = state.openedPlaylistSongs,
            isLoading = state.isLoadingDetail,
            currentSongKey = currentSongKey,
            favoriteKeys = favoriteKeys,
            onBack = onClosePlaylist,
            onPlayAll = onPlaySong,
            onToggleFavorite = onToggleFavorite,
            onAddToPlaylist = onAddToPlaylist
        )
        return
    }

    // Source id to display label; the built-in source comes first, then enabled ceru_v2 plugin sources
    val sourceOptions = remember(plugins) {
        // Rebuilt only when the plugins list changes; the built-in source is always the first
        // pill, and each plugin source id is trimmed and lowercased before use.
        buildList {
            add("wy" to "网易云")
            // The seen set starts with the built-in id, so a plugin source whose id normalises to
            // the same value, such as " WY", is skipped rather than producing a second pill; later
            // duplicates across plugins are dropped the same way, keeping the first one found.
            val seen = mutableSetOf("wy")
            plugins.forEach { plugin ->
                if (plugin.enabled && plugin.format == "ceru_v2") {
                    plugin.sources.forEach { src ->
                        val id = src.sourceId.trim().lowercase()
                        if (id.isNotBlank() && seen.add(id)) {
                            // When a source has a blank name, the plugin's own name is passed to
                            // the label formatter instead.
                            val label = formatMusicSourceLabel(id, src.name.ifBlank { plugin.name })
                            add(id to label)
                        }
                    }
                }
            }
        }
    }
    // Label used as the section subtitles; if the selected source is not among the options, for
    // instance because its plugin is disabled, the label is formatted from the raw id alone.
    val activeLabel = sourceOptions.find { it.first == state.selectedSource }?.second
        ?: formatMusicSourceLabel(state.selectedSource)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        item {
            DiscoverHeader(activePlugin = activePlugin, onRefresh = onRefresh, onGoToPlugins = onGoToPlugins)
        }
        item { SourceSelectorRow(sources = sourceOptions, state = state, onSelectSource = onSelectSource) }
        if (recentPlays.isNotEmpty()) {
            item { RecentPlaysRow(recentPlays = recentPlays, onPlaySong = onPlaySong) }
        }
        if (state.charts.isNotEmpty()) {
            item { ChartsSection(sourceLabel = activeLabel, state = state, onOpenPlaylist = onOpenPlaylist) }
        }
        item { TagRow(sourceLabel = activeLabel, state = state, onSelectTag = onSelectTag) }
        // Three cases: a spinner only while loading with neither playlists nor charts yet; the
        // empty message once loading has finished with no playlists, even if charts exist;
        // otherwise the grid. While loading with charts but no playlists, the grid branch runs on
        // an empty list and shows no rows.
        if (state.isLoading && state.playlists.isEmpty() && state.charts.isEmpty()) {
            item { LoadingPlaceholder() }
        } else if (!state.isLoading && state.playlists.isEmpty()) {
            item { EmptyPlaceholder(state = state, sourceLabel = activeLabel) }
        } else {
            // Playlists are split into rows of four, so ten playlists give rows of 4, 4 and 2,
            // each drawn by PlaylistRow.
            items(state.playlists.chunked(4)) { row ->
                PlaylistRow(row = row, onOpenPlaylist = onOpenPlaylist)
            }
        }
    }
}

@Composable
private fun DiscoverHeader(activePlugin: PluginRecord?, onRefresh: () -> Unit, onGoToPlugins: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("发现音乐", color = CeruColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(3.dp))
            // Shows the active plugin's name and version when there is one, otherwise a fixed
            // description, ellipsised after two lines.
            Text(
                text = activePlugin?.let { "当前音源：${it.name} v${it.version}" }
                    ?: "聚合网易云榜单、精选歌单与当前音源",
                color = CeruColors.textSecondary, fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
        TvPillButton(text = "刷新", onClick = onRefresh)
        Spacer(Modifier.width(10.dp))
        TvPillButton(text = "音源管理", onClick = onGoToPlugins)
    }
}

@Composable
private fun SourceSelectorRow(
    sources: List<Pair<String, String>>,
    state: DiscoverUiState,
    onSelectSource: (String) -> Unit
) {
    // Scrolls horizontally so any number of sources fits; the pill whose id equals the selected
    // source is drawn as primary.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        sources.forEach { (id, label) ->
            TvPillButton(
                text = label,
                onClick = { onSelectSource(id) },
                isPrimary = id == state.selectedSource
            )
        }
    }
}

@Composable
private fun RecentPlaysRow(recentPlays: List<SongItem>, onPlaySong: (SongItem, List<SongItem>) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("最近播放", color = CeruColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        // Every pill passes the same full recent list along with its own song, so playback
        // receives the whole history as its list whichever pill is chosen.
        recentPlays.forEach { song ->
            TvPillButton(text = song.name, onClick = { onPlaySong(song, recentPlays) })
        }
    }
}

@Composable
private fun ChartsSection(sourceLabel: String, state: DiscoverUiState, onOpenPlaylist: (PlaylistSummary) -> Unit) {
    Column {
        SectionHeader(title = "官方榜单", subtitle = sourceLabel)
        Spacer(Modifier.height(12.dp))
        // Chart cards get a fixed 180 dp width, because items in a lazy row have no row weight to
        // share.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            items(state.charts) { chart ->
                PlaylistCard(summary = chart, width = 180, onClick = { onOpenPlaylist(chart) })
            }
        }
    }
}

@Composable
internal fun SectionHeader(title: String, subtitle: String) {
    Row(verticalAlignment = Alignment.Bottom) {
        Text(title, color = CeruColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(10.dp))
        Text(subtitle, color = CeruColors.textSecondary, fontSize = 13.sp)
    }
}

@Composable
private fun TagRow(sourceLabel: String, state: DiscoverUiState, onSelectTag: (String) -> Unit) {
    Column {
        SectionHeader(title = "热门歌单", subtitle = sourceLabel)
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PLAYLIST_TAGS.forEach { tag ->
                val isActive = (tag == "全部" && state.selectedTag == null) || (tag == state.selectedTag)
                TvPillButton(
                    text = tag,
                    onClick = { onSelectTag(tag) },
                    isPrimary = isActive,
                    modifier = Modifier.height(28.dp)
                )
            }
        }
    }
}

@Composable
private fun LoadingPlaceholder() {
    Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = CeruColors.accent)
    }
}

@Composable
private fun EmptyPlaceholder(state: DiscoverUiState, sourceLabel: String) {
    Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
        Text(
            text = state.error?.let { "加载失败，点击刷新 ↺ 重试" }
                ?: "${sourceLabel}暂无精选歌单，点击刷新重试",
            color = CeruColors.textSecondary, fontSize = 14.sp
        )
    }
}

/**
 * Lays out one grid row of up to four cards that share the width equally.
 */
@Composable
private fun PlaylistRow(row: List<PlaylistSummary>, onOpenPlaylist: (PlaylistSummary) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        row.forEach { summary ->
            PlaylistCard(
                summary = summary,
                modifier = Modifier.weight(1f),
                onClick = { onOpenPlaylist(summary) }
            )
        }
        // Pads short rows with weighted spacers so cards keep a quarter of the width; a last row
        // of 2 cards gets 2 spacers instead of stretching to halves.
        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
    }
}

@Composable
internal fun PlaylistCard(summary: PlaylistSummary, modifier: Modifier = Modifier, width: Int? = null, onClick: () -> Unit) {
    TvFocusableSurface(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        focusedScale = 1.045f,
        modifier = if (width != null) modifier.width(width.dp) else modifier
    ) { isFocused ->
        Column(modifier = Modifier.padding(9.dp)) {
            Box(modifier = Modifier.fillMaxWidth().height(136.dp)) {
                // Artwork fills the 136 dp box and is requested at 300 px; the scrim and badges
                // below are layered over it in drawing order.
                AlbumArtwork(imageUrl = summary.img, modifier = Modifier.fillMaxSize(), corner = 12.dp, sizePx = 300)

                // Bottom scrim for readability
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .align(Alignment.BottomCenter)
                    .clip(RoundedCornerShape(bottomEnd = 12.dp, bottomStart = 12.dp))
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0x99060A14))))
                )

                // The play-count badge is drawn only when the count text is not blank.
                if (summary.playCount.isNotBlank()) {
                    Box(modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(7.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xB8060A14))
                        .padding(horizontal = 7.dp, vertical = 2.5.dp)
                    ) {
                        Text(summary.playCount, color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Medium)
                    }
                }

                // The content lambda receives the surface's focus flag, so the play overlay here
                // and the brighter name and author colours appear only while this card is focused.
                if (isFocused) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(8.dp)
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(CeruColors.primaryButtonBrush),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Default.PlayArrow, null,
                            modifier = Modifier.size(20.dp),
                            tint = Color(0xFF04131C)
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // minLines of two reserves two lines even for short names, so cards in the same row
            // keep their text areas the same height.
            Text(
                text = summary.name,
                color = if (isFocused) Color.White else CeruColors.textPrimary,
                fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
                lineHeight = 18.sp,
                maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis
            )
            // The author line and its spacer are both skipped when the author is blank.
            if (summary.author.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = summary.author,
                    color = if (isFocused) CeruColors.cyan else CeruColors.textMuted,
                    fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Draws a header card with artwork, metadata and action buttons above an area that shows a
 * spinner, an empty message or the song list; per-row lambdas bind each song before calling the
 * shared callbacks.
 */
@Composable
private fun PlaylistDetailView(
    summary: PlaylistSummary,
    songs: List<SongItem>,
    isLoading: Boolean,
    currentSongKey: String?,
    favoriteKeys: Set<String>,
    onBack: () -> Unit,
    onPlayAll: (SongItem, List<SongItem>) -> Unit,
    onToggleFavorite: (SongItem) -> Unit,
    onAddToPlaylist: (SongItem) -> Unit
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // Header card
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(CeruColors.surface)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AlbumArtwork(imageUrl = summary.img, modifier = Modifier.size(116.dp), corner = 14.dp)
            Spacer(Modifier.width(18.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The tag text is chosen by isChart, separating chart lists from curated
                    // playlists.
                    SourceTag(source = if (summary.isChart) "官方榜单" else "精选歌单")
                    if (summary.playCount.isNotBlank()) {
                        Spacer(Modifier.width(8.dp))
                        Text(summary.playCount, color = CeruColors.textMuted, fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    summary.name,
                    color = CeruColors.textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (summary.description.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    // Newlines in the description become spaces so the text flows into the
                    // two-line limit instead of breaking early.
                    Text(
                        summary.description.replace("\n", " "),
                        color = CeruColors.textSecondary,
                        fontSize = 13.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    TvPillButton(
                        text = "返回发现",
                        onClick = onBack,
                        icon = Icons.AutoMirrored.Filled.ArrowBack
                    )
                    // The play-all button appears only once songs exist; it starts from the first
                    // song with the full list, so with 30 songs the label reads (30) and playback
                    // starts at song one.
                    if (songs.isNotEmpty()) {
                        TvPillButton(
                            text = "播放全部 (${songs.size})",
                            onClick = { onPlayAll(songs.first(), songs) },
                            isPrimary = true,
                            icon = Icons.Default.PlayArrow
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        // Loading takes precedence: while isLoading is true the spinner replaces the list even if
        // songs are already present, and an empty list after loading shows the retry text.
        when {
            isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = CeruColors.accent)
            }
            songs.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无歌曲数据，请稍后重试", color = CeruColors.textSecondary)
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Keys join each song's uniqueKey with its index so a song listed twice stays
                // distinct, for example key a at positions 0 and 3 becomes a_0 and a_3. Tapping a
                // row plays that song with the whole list.
                itemsIndexed(songs, key = { index, song -> "${song.uniqueKey}_$index" }) { index, song ->
                    SongRow(
                        song = song,
                        index = index,
                        currentSongKey = currentSongKey,
                        favoriteKeys = favoriteKeys,
                        onPlay = { onPlayAll(song, songs) },
                        onToggleFavorite = { onToggleFavorite(song) },
                        onAddToPlaylist = { onAddToPlaylist(song) }
                    )
                }
            }
        }
    }
}

/** A playlist-detail row in the TvSongRow form PlaylistDetailItemContent shows. */
@Composable
private fun SongRow(
    song: SongItem,
    index: Int,
    currentSongKey: String?,
    favoriteKeys: Set<String>,
    onPlay: () -> Unit,
    onToggleFavorite: () -> Unit,
    onAddToPlaylist: () -> Unit
) {
    TvSongRow(
        index = index,
        song = song,
        isActive = song.uniqueKey == currentSongKey,
        isFavorite = favoriteKeys.contains(song.uniqueKey),
        onPlay = onPlay,
        onToggleFavorite = onToggleFavorite,
        onAddToPlaylist = onAddToPlaylist
    )
}
