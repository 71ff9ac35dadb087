/*
 * Renders the TV search screen as one stateless composable. It draws everything from SearchUiState
 * and the passed-in lists, and reports every user action through callbacks instead of changing
 * state itself. It first merges the sources of enabled plugins with the three built-in sources
 * into one deduplicated option list. It then shows a keyword field, a scrollable row of source
 * pills, and one of four bodies chosen from the state flags. Typing, source changes and searches
 * only show on screen once the caller passes an updated SearchUiState back in.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.NavigateNext
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixbefen.tv.data.model.PluginRecord
import com.ixbefen.tv.data.model.SongItem
import com.ixbefen.tv.data.model.formatMusicSourceLabel
import com.ixbefen.tv.ui.SearchUiState
import com.ixbefen.tv.ui.components.QrCodeImage
import com.ixbefen.tv.ui.components.TvPillButton
import com.ixbefen.tv.ui.components.TvSongRow
import com.ixbefen.tv.ui.theme.CeruColors

/**
 * Fallback source ids with display names, appended after plugin sources. A plugin that declares
 * the same id keeps its own label, because the first entry for an id wins.
 */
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
    currentSongKey: String?,
    favoriteKeys: Set<String>,
    onKeywordChange: (String) -> Unit,
    onSelectSource: (String) -> Unit,
    onSearch: (String) -> Unit,
    onPlaySong: (SongItem, List<SongItem>) -> Unit,
    onToggleFavorite: (SongItem) -> Unit,
    onAddToPlaylist: (SongItem) -> Unit
) {
    // Rebuilt only when the plugins list changes. "all" always comes first, then sources of
    // enabled plugins in plugin order, then any built-in ids not yet present. For example, an
    // enabled plugin "A" with sources " KW " (blank name) and "qq", plus a disabled plugin, gives
    // all, kw (labelled from plugin name "A"), qq, wy, kg. The built-in kw is skipped because kw
    // was already added.
    val sourceOptions = remember(plugins) {
        buildList {
            add("all" to "全网聚合")
            // Starts with "all" so that no plugin can add a second "all" entry.
            val seen = mutableSetOf("all")
            // Disabled plugins add no options at all, even when their sources are otherwise valid.
            plugins.filter { it.enabled }.forEach { plugin ->
                plugin.sources.forEach { source ->
                    val sourceId = source.sourceId.trim().lowercase()
                    // Ids are trimmed and lowercased before the duplicate check, so " KW " and
                    // "kw" count as one source. Blank ids are dropped. Set.add returns false for
                    // an id already seen, which keeps only the first occurrence.
                    if (sourceId.isNotBlank() && seen.add(sourceId)) {
                        // When the source has a blank name, the plugin's name is passed to
                        // formatMusicSourceLabel instead.
                        add(sourceId to formatMusicSourceLabel(sourceId, source.name.ifBlank { plugin.name }))
                    }
                }
            }
            BUILTIN_SEARCH_SOURCES.forEach { (id, name) ->
                if (seen.add(id)) add(id to name)
            }
        }
    }
    // Falls back to the aggregate label when selectedSource matches no option, for example after
    // the plugin that supplied it was disabled.
    val sourceLabel = sourceOptions.firstOrNull { it.first == state.selectedSource }?.second ?: "全网聚合"

    Column(modifier = Modifier.fillMaxSize()) {
        // 搜索框
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The field shows state.keyword, so typed text only appears once the caller updates
            // the state through onKeywordChange.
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
            // Both this button and the keyboard search action send the keyword from the current
            // state unchanged. A blank keyword is passed through as well.
            TvPillButton("搜索", { onSearch(state.keyword) }, Modifier, Icons.Default.Search, true)
        }

        Spacer(modifier = Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The count subtracts one so that the "all" aggregate entry is not counted as a
            // source. With the five options in the example above, the label shows 4.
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
                // Keys are the source ids, which are unique thanks to the seen set. LazyRow
                // requires distinct keys, so dropping the deduplication would make duplicate ids
                // crash here.
                items(sourceOptions, key = { it.first }) { (id, label) ->
                    val selected = state.selectedSource == id
                    // Remembered per callback and id, so the same click object is reused across
                    // recompositions until either key changes.
                    val onClick = remember(onSelectSource, id) { SearchSourceClickAction(onSelectSource, id) }
                    TvPillButton(
                        label,
                        onClick,
                        selected = selected,
                        horizontalPadding = 13.dp,
                        verticalPadding = 8.dp
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(14.dp))

        // The bodies are checked in this order: searching first, then never searched, then no
        // results, then the result list. While a search runs, earlier results are hidden even if
        // they are still in the state.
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
                    // FlowRow wraps hot-word pills onto new lines instead of scrolling, so every
                    // word stays visible in the left column.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The word is passed to onSearch directly rather than through
                        // state.keyword. The lambda captured the state from this composition, and
                        // onKeywordChange does not update that state before onSearch runs.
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
                        // The QR code and the URL text appear only when a LAN server URL is known.
                        // The hint text below is shown either way.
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
            // Reached only after a finished search with an empty result list. The message names
            // both the source and the keyword so the user can switch sources.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("在「$sourceLabel」未找到与「${state.keyword}」相关的歌曲，可切换上方其他音源", color = CeruColors.textSecondary)
            }
        } else {
            // The header reports the size of the whole result list, not the number of rows
            // currently on screen.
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
                // The list index is appended to the key because results may contain the same
                // uniqueKey more than once. For example, two entries with key "abc" become "abc_0"
                // and "abc_1", which keeps LazyColumn keys distinct.
                itemsIndexed(state.results, key = { idx, song -> "${song.uniqueKey}_$idx" }) { index, song ->
                    val isSelected = song.uniqueKey == currentSongKey
                    val isFavorite = favoriteKeys.contains(song.uniqueKey)
                    // The whole state is a remember key, so any change to the state, even typing
                    // in the field, creates a new play action for every visible row.
                    val onClick = remember(onPlaySong, song, state) { PlaySongAction(onPlaySong, song, state) }
                    // Every row whose uniqueKey is in favoriteKeys shows as a favorite, and every
                    // row equal to currentSongKey shows as selected. Duplicated songs therefore
                    // all highlight together.
                    val onFavoriteClick = remember(onToggleFavorite, song) { ToggleFavoriteAction(onToggleFavorite, song) }
                    val onPlaylistClick = remember(onAddToPlaylist, song) { AddToPlaylistAction(onAddToPlaylist, song) }
                    TvSongRow(
                        index,
                        song,
                        isSelected,
                        isFavorite,
                        onClick,
                        onFavoriteClick,
                        onPlaylistClick,
                    )
                }
            }
        }
    }
}
