package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.NavigateNext
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ixbefen.tv.data.model.PluginRecord
import com.ixbefen.tv.data.model.SongItem
import com.ixbefen.tv.data.model.formatMusicSourceLabel
import com.ixbefen.tv.ui.SearchUiState
import com.ixbefen.tv.ui.components.QrCodeImage
import com.ixbefen.tv.ui.components.TvPillButton
import com.ixbefen.tv.ui.theme.CeruColors
import java.util.Locale

private val BUILTIN_SEARCH_SOURCES = listOf(
    "wy" to "网易云",
    "kw" to "酷我",
    "kg" to "酷狗"
)

/* ─── 搜索主界面 ────────────────────────────────────────────────────── */
@Composable
fun SearchScreen(
    state: SearchUiState,
    plugins: List<PluginRecord>,
    lanServerUrl: String,
    publicServerUrl: String?,
    favoriteKeys: Set<String>,
    onKeywordChange: (String) -> Unit,
    onSelectSource: (String) -> Unit,
    onSearch: (String) -> Unit,
    onPlaySong: (SongItem, List<SongItem>) -> Unit,
    onToggleFavorite: (SongItem) -> Unit,
    onAddToPlaylist: (SongItem) -> Unit
) {
    // Recomputed only when the plugin list changes. "all" always comes first. Sources from enabled
    // plugins follow in plugin order, and the built-in sources are added last. Each id is trimmed
    // and lowercased before the duplicate check, so " WY " and "wy" count as one entry.
    val sourceOptions = remember(plugins) {
        buildList {
            add("all" to "全网聚合")
            // "all" is seeded here so no plugin source can add a second aggregate chip. Ids must
            // stay unique because the LazyRow below keys its items by id, and duplicate keys make
            // it throw.
            val seen = mutableSetOf("all")
            plugins.filter { it.enabled }.forEach { plugin ->
                plugin.sources.forEach { source ->
                    val sourceId = source.sourceId.trim().lowercase()
                    if (sourceId.isNotBlank() && seen.add(sourceId)) {
                        // When the source has a blank name, the plugin's name is used for its
                        // label instead.
                        add(sourceId to formatMusicSourceLabel(sourceId, source.name.ifBlank { plugin.name }))
                    }
                }
            }
            // A built-in source is added only when no enabled plugin already provides its id. In
            // that case the plugin's label is kept.
            BUILTIN_SEARCH_SOURCES.forEach { (id, name) ->
                if (seen.add(id)) add(id to name)
            }
        }
    }
    // If the selected source is no longer listed, for example after its plugin is disabled, only
    // the label falls back to the aggregate name. The selection itself stays unchanged.
    val sourceLabel = sourceOptions.firstOrNull { it.first == state.selectedSource }?.second ?: "全网聚合"

    Column(modifier = Modifier.fillMaxSize()) {
        // 搜索框
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(
                value = state.keyword,
                onValueChange = onKeywordChange,
                modifier = Modifier.weight(1f),
                placeholder = { Text("输入歌曲名或歌手", color = CeruColors.textSecondary) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = CeruColors.textSecondary) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch(state.keyword) }),
                shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = CeruColors.textPrimary,
                        unfocusedTextColor = CeruColors.textPrimary,
                        focusedContainerColor = CeruColors.surface,
                        unfocusedContainerColor = CeruColors.surface,
                        cursorColor = CeruColors.accent,
                        focusedBorderColor = CeruColors.accent,
                        unfocusedBorderColor = CeruColors.border,
                    )
            )
            TvPillButton("搜索", { onSearch(state.keyword) }, Modifier, Icons.Default.Search, true)
        }

        Spacer(modifier = Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The count leaves out the "all" entry. For example, one plugin offering "wy" and "kw"
            // gives all, wy, kw and kg, so the text shows 3.
            Text(
                "搜索源 (${sourceOptions.size - 1})：",
                color = CeruColors.textSecondary,
                fontSize = 13.sp,
                softWrap = false,
                maxLines = 1
            )
            Spacer(modifier = Modifier.width(8.dp))
            LazyRow(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(start = 8.dp, end = 12.dp, top = 5.dp, bottom = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(sourceOptions, key = { it.first }) { (id, label) ->
                    PressScaleChip(
                        text = label,
                        isActive = state.selectedSource == id,
                        onClick = { onSelectSource(id) }
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(14.dp))

        // The branch order matters. A running search takes precedence over everything else, the
        // start page shows until the first search, and the empty-results message appears only
        // after a search has finished.
        if (state.isSearching) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = CeruColors.accent)
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        "正在「$sourceLabel」检索「${state.keyword}」...",
                        color = CeruColors.textSecondary
                    )
                }
            }
        } else if (!state.hasSearched) {
            // 首页展示热门搜索词与扫码快捷搜索
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top
            ) {
                // 热门搜索词
                Column(
                    modifier = Modifier.weight(1.4f),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("热门搜索", color = CeruColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(12.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The search gets the word directly rather than state.keyword, because the
                        // keyword change has not reached this state yet within the same click.
                        state.hotWords.forEach { word ->
                            TvPillButton(word, { onKeywordChange(word); onSearch(word) })
                        }
                    }
                }

                // 手机扫码卡片
                Box(
                    modifier = Modifier
                        .weight(0.9f)
                        .clip(RoundedCornerShape(18.dp))
                        .background(CeruColors.surface)
                        .border(1.dp, CeruColors.border, RoundedCornerShape(18.dp))
                        .padding(18.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.QrCode2, null, modifier = Modifier.size(20.dp), tint = CeruColors.accent)
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("手机扫码快捷搜歌", color = CeruColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        // Without a LAN address the QR code and URL are left out, but the card and
                        // its hint text still show.
                        if (lanServerUrl.isNotBlank()) {
                            QrCodeImage(lanServerUrl, size = 152.dp)
                            Spacer(modifier = Modifier.height(10.dp))
                            Text(lanServerUrl, color = CeruColors.accent, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            "告别遥控器打字，手机输入歌名一键推送至电视",
                            color = CeruColors.textSecondary,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        } else if (state.results.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("在「$sourceLabel」未找到与「${state.keyword}」相关的歌曲，可切换上方其他音源", color = CeruColors.textSecondary)
            }
        } else {
            Text(
                "[$sourceLabel] 共找到 ${state.results.size} 首结果",
                color = CeruColors.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                contentPadding = PaddingValues(bottom = 24.dp)
            ) {
                // The index is added to the key so repeated songs in the results don't collide.
                // The key of an item therefore changes when it moves.
                itemsIndexed(state.results, key = { idx, song -> "${song.uniqueKey}_$idx" }) { index, song ->
                    SearchResultItem(
                        song = song,
                        index = index,
                        results = state.results,
                        publicServerUrl = publicServerUrl,
                        favoriteKeys = favoriteKeys,
                        onPlaySong = onPlaySong,
                        state = state,
                        onToggleFavorite = onToggleFavorite,
                        onAddToPlaylist = onAddToPlaylist
                    )
                }
            }
        }
    }
}

/* ─── 搜索结果行 ────────────────────────────────────────────────────── */
@Composable
private fun SearchResultItem(
    song: SongItem,
    index: Int,
    results: List<SongItem>,
    publicServerUrl: String?,
    favoriteKeys: Set<String>,
    onPlaySong: (SongItem, List<SongItem>) -> Unit,
    state: SearchUiState,
    onToggleFavorite: (SongItem) -> Unit,
    onAddToPlaylist: (SongItem) -> Unit
) {
    val cardShape = RoundedCornerShape(22.dp)
    val buttonShape = RoundedCornerShape(18.dp)
    var focused by remember { mutableStateOf(false) }
    val isFavorite = song.isFavoriteOf(favoriteKeys)
    val capsuleColors = qualityCapsuleColors(song.formatQuality("MD"))
    // Highlight precedence is focus, then favourite, then the default. The same order applies to
    // the background below.
    val cardBorder = when {
        focused -> CeruColors.accent.copy(alpha = 0.7f)
        isFavorite -> CeruColors.favoritePink.copy(alpha = 0.65f)
        else -> CeruColors.border
    }
    val cardBackground = when {
        focused -> Brush.verticalGradient(
            listOf(
                Color(0xFF58ABFF).copy(alpha = 0.22f),
                CeruColors.surfaceElevated.copy(alpha = 0.78f)
            )
        )
        isFavorite -> Brush.verticalGradient(
            listOf(
                CeruColors.favoritePink.copy(alpha = 0.16f),
                CeruColors.surface.copy(alpha = 0.82f)
            )
        )
        else -> Brush.verticalGradient(
            listOf(
                CeruColors.surface.copy(alpha = 0.70f),
                CeruColors.background.copy(alpha = 0.74f)
            )
        )
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(cardBackground)
            .border(1.dp, cardBorder, cardShape)
            .onFocusChanged { focused = it.hasFocus }
            .focusable()
            .clickable { onPlaySong(song, results) }
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .graphicsLayer {
                // The scale is applied in a graphics layer after layout, so neighbouring rows do
                // not move. X grows less than Y because the row spans the full width: 1.2% of a
                // wide row is already close to the 4% added to its short height.
                scaleX = if (focused) 1.012f else 1f
                scaleY = if (focused) 1.04f else 1f
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // 序号
        Text(
            text = "${index + 1}",
            color = if (index < 3) CeruColors.accent else CeruColors.textSecondary,
            fontWeight = if (index < 3) FontWeight.Bold else FontWeight.Normal,
            fontSize = 13.sp,
            modifier = Modifier.width(24.dp),
            textAlign = androidx.compose.ui.text.style.TextAlign.Center
        )
        // 封面
        AsyncImage(
            model = song.imageUrl?.takeIf { it.isNotBlank() },
            contentDescription = null,
            modifier = Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(CeruColors.surfaceElevated)
                .border(1.dp, if (focused) CeruColors.accent.copy(alpha = 0.35f) else CeruColors.border.copy(alpha = 0.5f), RoundedCornerShape(10.dp)),
            contentScale = ContentScale.Crop
        )
        // 歌名 + 歌手
        Column(modifier = Modifier.weight(1f)) {
            Text(
                song.title,
                color = CeruColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(song.artists, color = CeruColors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp)
                Text(
                    song.quality.uppercase(Locale.ROOT),
                    color = capsuleColors.first,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(capsuleColors.second)
                        .padding(horizontal = 7.dp, vertical = 2.dp)
                )
                // The size text is omitted when there is no size label.
                if (song.sizeLabel().isNotBlank()) {
                    Text(
                        song.sizeLabel(),
                        color = CeruColors.textSecondary,
                        fontSize = 9.sp,
                        maxLines = 1
                    )
                }
            }
        }
        // 操作按钮
        FocusableIconButton(
            icon = when {
                // Downloading takes precedence over URL resolution in choosing the icon.
                state.isDownloading -> Icons.Default.HourglassEmpty
                state.isResolvingUrl -> Icons.Default.Refresh
                else -> Icons.Default.Download
            },
            modifier = Modifier.size(36.dp),
            shape = buttonShape,
            containerColor = CeruColors.surfaceElevated,
            contentColor = CeruColors.textSecondary,
            iconSize = 16.dp,
            enabled = song.platform.isNotBlank() && song.rawId.isNotBlank() && !state.isResolvingUrl,
            onClick = {
                val downloadUrl = if (state.isDownloading) "" else song.resolveStreamUrl(
                    publicServerUrl = publicServerUrl,
                    downloadQuality = state.downloadQuality,
                    fallbackUrl = song.downloadUrl
                )
                onAddToPlaylist(song.copy(downloadUrl = downloadUrl))
            }
        )
        // This button needs platform and rawId, but unlike the download button it ignores the
        // resolving state.
        FocusableIconButton(
            icon = if (isFavorite) Icons.Default.Favorite else Icons.Default.NavigateNext,
            modifier = Modifier.size(36.dp),
            shape = buttonShape,
            containerColor = CeruColors.surfaceElevated,
            contentColor = if (isFavorite) CeruColors.favoritePink else CeruColors.textPrimary,
            iconSize = 16.dp,
            enabled = song.platform.isNotBlank() && song.rawId.isNotBlank(),
            onClick = { onToggleFavorite(song) }
        )
        // This button is always enabled. finalUrl is resolved at the chosen download quality, with
        // the song's current finalUrl as the fallback, and the whole result list is passed along
        // with the song.
        FocusableIconButton(
            icon = Icons.Default.NavigateNext,
            modifier = Modifier.size(36.dp),
            shape = buttonShape,
            containerColor = CeruColors.accent,
            contentColor = Color.White,
            iconSize = 16.dp,
            onClick = {
                val playSong = song.copy(
                    finalUrl = song.resolveStreamUrl(
                        publicServerUrl = publicServerUrl,
                        downloadQuality = state.downloadQuality,
                        fallbackUrl = song.finalUrl
                    )
                )
                onPlaySong(playSong, results)
            }
        )
    }
}
