/*
 * Renders a TV library screen with three tabs (favorites, recent plays and user-built playlists),
 * plus a full-screen detail view for one opened playlist. All lists, the favorite key set and the
 * opened playlist come in as parameters, and every user action leaves through a callback. The
 * caller therefore owns the data and decides when the view changes. The screen itself keeps only
 * the selected tab, the create-dialog visibility and the draft name as remembered state. When
 * openedLocalPlaylist is non-null, the detail view replaces the tabs entirely. Songs are matched
 * against favorites by uniqueKey, and the playing song is highlighted by its uniqueKey.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixbefen.tv.data.db.LocalPlaylistEntity
import com.ixbefen.tv.data.model.SongItem
import com.ixbefen.tv.ui.components.AlbumArtwork
import com.ixbefen.tv.ui.components.TvPillButton
import com.ixbefen.tv.ui.theme.CeruColors

/**
 * Stateless toward its data: nothing here mutates the lists, so every change (favoriting,
 * deleting, clearing, opening or closing a playlist) appears only after the caller recomposes with
 * new arguments. onPlaySong always receives the chosen song together with the whole list it was
 * shown in, so the caller can queue the surrounding songs. The play-all buttons reuse it by
 * passing the list's first element. currentSongKey may be null, which means no highlighting.
 */
@Composable
fun LibraryScreen(
    favorites: List<SongItem>,
    recentPlays: List<SongItem>,
    localPlaylists: List<com.ixbefen.tv.data.db.LocalPlaylistEntity>,
    openedLocalPlaylist: com.ixbefen.tv.data.db.LocalPlaylistEntity?,
    openedLocalPlaylistSongs: List<SongItem>,
    currentSongKey: String?,
    favoriteKeys: Set<String>,
    onPlaySong: (SongItem, List<SongItem>) -> Unit,
    onToggleFavorite: (SongItem) -> Unit,
    onAddToPlaylist: (SongItem) -> Unit,
    onCreatePlaylist: (String) -> Unit,
    onDeletePlaylist: (String) -> Unit,
    onOpenLocalPlaylist: (com.ixbefen.tv.data.db.LocalPlaylistEntity) -> Unit,
    onCloseLocalPlaylist: () -> Unit,
    onClearRecent: () -> Unit
) {
    // tab: 0=喜欢, 1=最近, 2=自建歌单。
    var selectedTab by remember { mutableIntStateOf(0) }
    // Set to true only by the new-playlist button on tab 2, and cleared by the dialog's confirm
    // (on a valid name), cancel or dismiss.
    var showCreateDialog by remember { mutableStateOf(false) }
    // 新建歌单名称草稿。
    var newPlaylistName by remember { mutableStateOf("") }

    // 打开了某个自建歌单 → 全屏展示其内容。
    val openedPlaylist = openedLocalPlaylist
    // The remember calls above run before this branch, so their state stays in composition while
    // the detail view is shown. Closing the playlist brings back the previously selected tab and
    // any unsaved draft name. The view only closes when the caller passes null here, typically
    // after onCloseLocalPlaylist.
    if (openedPlaylist != null) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header card: SpaceBetween pushes the artwork and title group to the left edge and
            // the action buttons to the right edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(CeruColors.surface)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AlbumArtwork(imageUrl = openedPlaylist.coverImg, modifier = Modifier.size(64.dp), corner = 12.dp)
                    Spacer(modifier = Modifier.width(14.dp))
                    Column {
                        Text(openedPlaylist.name, color = CeruColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        // The count comes from the songs list passed in, not from the playlist
                        // entity. It reads 0 until the caller supplies the songs.
                        Text("自建歌单 · 共 ${openedLocalPlaylistSongs.size} 首", color = CeruColors.textSecondary, fontSize = 13.sp)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    TvPillButton(text = "返回", onClick = onCloseLocalPlaylist, icon = androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack)
                    // Play-all is omitted for an empty playlist because first() throws on an empty
                    // list.
                    if (openedLocalPlaylistSongs.isNotEmpty()) {
                        TvPillButton(
                            text = "播放全部",
                            onClick = { onPlaySong(openedLocalPlaylistSongs.first(), openedLocalPlaylistSongs) },
                            icon = androidx.compose.material.icons.Icons.Filled.PlayArrow,
                            isPrimary = true
                        )
                    }
                    // Only the id is handed back. The screen does not close the detail view
                    // itself, so it stays open until the caller clears openedLocalPlaylist.
                    TvPillButton(
                        text = "删除歌单",
                        onClick = { onDeletePlaylist(openedPlaylist.id) },
                        icon = androidx.compose.material.icons.Icons.Filled.Delete,
                        isDanger = true
                    )
                }
            }
            Spacer(modifier = Modifier.height(14.dp))
            // The empty state here is a plain centered text rather than EmptyHint, so it has no
            // card background or border.
            if (openedLocalPlaylistSongs.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("歌单里还没有歌曲，在搜索或发现页点击「+」即可添加", color = CeruColors.textSecondary)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Keys combine uniqueKey with the position because a playlist can hold the
                    // same song twice, and LazyColumn throws on duplicate keys. For example, one
                    // song at positions 0 and 3 gets the distinct keys "<key>_0" and "<key>_3".
                    itemsIndexed(openedLocalPlaylistSongs, key = { idx, s -> "${s.uniqueKey}_$idx" }) { index, _ ->
                        // Rows in an opened playlist offer only the favorite toggle, with no
                        // add-to-playlist action.
                        LibraryScreenSongRowItem(index, openedLocalPlaylistSongs, openedLocalPlaylistSongs, currentSongKey, favoriteKeys, onPlaySong, onToggleFavorite)
                    }
                }
            }
        }
        // Returning here skips both the tab view and the dialog block below it. If
        // showCreateDialog is still true, the dialog does not appear until the playlist is closed.
        return
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Top buttons
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each tab label shows the live size of its list, so the counts update whenever the
            // caller passes new lists.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                TvPillButton(
                    text = "我喜欢 (${favorites.size})",
                    onClick = { selectedTab = 0 },
                    icon = androidx.compose.material.icons.Icons.Filled.Favorite,
                    selected = selectedTab == 0
                )
                TvPillButton(
                    text = "最近播放 (${recentPlays.size})",
                    onClick = { selectedTab = 1 },
                    icon = androidx.compose.material.icons.Icons.Filled.History,
                    selected = selectedTab == 1
                )
                TvPillButton(
                    text = "自建歌单 (${localPlaylists.size})",
                    onClick = { selectedTab = 2 },
                    icon = androidx.compose.material.icons.Icons.AutoMirrored.Filled.QueueMusic,
                    selected = selectedTab == 2
                )
            }

            // The top-right action depends on the tab: play-all for favorites, clear-history for
            // recents, create for playlists. The first two are hidden when their list is empty.
            when (selectedTab) {
                0 -> {
                    if (favorites.isNotEmpty()) {
                        // Guarded by isNotEmpty because the click calls favorites.first().
                        TvPillButton(
                            text = "播放全部",
                            onClick = { onPlaySong(favorites.first(), favorites) },
                            icon = androidx.compose.material.icons.Icons.Filled.PlayArrow,
                            isPrimary = true
                        )
                    }
                }
                1 -> {
                    // Hidden when there is nothing to clear. The actual clearing is left entirely
                    // to onClearRecent.
                    if (recentPlays.isNotEmpty()) {
                        TvPillButton(
                            text = "清空历史",
                            onClick = onClearRecent,
                            icon = androidx.compose.material.icons.Icons.Filled.Delete,
                            isDanger = true
                        )
                    }
                }
                2 -> {
                    // Always shown, even with no playlists yet, since creating the first one
                    // starts here.
                    TvPillButton(
                        text = "新建歌单",
                        onClick = { showCreateDialog = true },
                        icon = androidx.compose.material.icons.Icons.Filled.Add,
                        isPrimary = true
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(16.dp))

        // Body for the selected tab. Only values 0–2 are ever assigned, so no other branch is
        // needed.
        when (selectedTab) {
            0 -> {
                if (favorites.isEmpty()) {
                    // EmptyHint fills the remaining space with a bordered card.
                    EmptyHint("还没有收藏的歌曲，点击任意歌曲右侧的爱心即可收藏")
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Keyed by uniqueKey alone, so the favorites list must not contain two
                        // songs with the same uniqueKey, or LazyColumn rejects the duplicate key.
                        itemsIndexed(favorites, key = { _, s -> s.uniqueKey }) { index, _ ->
                            // Every row in this tab is a favorite. The row disappears only once
                            // the caller drops the song from favorites.
                            LibraryScreenFavoriteRowItem(index, favorites, favorites, currentSongKey, onPlaySong, onToggleFavorite, onAddToPlaylist)
                        }
                    }
                }
            }
            1 -> {
                if (recentPlays.isEmpty()) {
                    EmptyHint("暂无播放记录")
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Also keyed by uniqueKey alone, so recentPlays must hold each song at
                        // most once.
                        itemsIndexed(recentPlays, key = { _, s -> s.uniqueKey }) { index, _ ->
                            LibraryScreenRecentRowItem(index, recentPlays, recentPlays, currentSongKey, favoriteKeys, onPlaySong, onToggleFavorite, onAddToPlaylist)
                        }
                    }
                }
            }
            2 -> {
                if (localPlaylists.isEmpty()) {
                    EmptyHint("还没有自建歌单，点击右上角「新建歌单」创建一个专属电视歌单")
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Playlists are keyed by id. A tap only reports the playlist, and the
                        // detail view appears once the caller passes it back as
                        // openedLocalPlaylist.
                        items(localPlaylists, key = { it.id }) { playlist ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(CeruColors.surface)
                                    .clickable { onOpenLocalPlaylist(playlist) }
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Smaller artwork than the 64 dp header in the detail view.
                                AlbumArtwork(imageUrl = playlist.coverImg, modifier = Modifier.size(48.dp), corner = 10.dp)
                                Spacer(modifier = Modifier.width(14.dp))
                                Text(playlist.name, color = CeruColors.textPrimary, fontSize = 16.sp)
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog sits after the tab column so it overlays the list. It is reached only when no
    // playlist is open.
    if (showCreateDialog) {
        // Confirm trims the draft, so a name of only spaces does nothing and the dialog stays
        // open. A valid name such as "  Rock " is sent as "Rock". Cancel and outside dismissal
        // hide the dialog without clearing the draft, so reopening it shows the previous text.
        AlertDialog(
            onDismissRequest = { showCreateDialog = false },
            confirmButton = {
                TvPillButton(
                    text = "创建",
                    onClick = {
                        val name = newPlaylistName.trim()
                        if (name.isNotEmpty()) {
                            // Called only with a non-empty trimmed name. Duplicate names are not
                            // checked here.
                            onCreatePlaylist(name)
                            // The draft is reset only after a successful create, so the next
                            // dialog starts empty.
                            newPlaylistName = ""
                            showCreateDialog = false
                        }
                    },
                    isPrimary = true
                )
            },
            dismissButton = {
                TvPillButton(text = "取消", onClick = { showCreateDialog = false })
            },
            title = {
                Text("新建歌单", color = CeruColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            },
            text = {
                OutlinedTextField(
                    value = newPlaylistName,
                    onValueChange = { newPlaylistName = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("给你的电视歌单起个名字", color = CeruColors.textMuted) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = CeruColors.textPrimary,
                        unfocusedTextColor = CeruColors.textPrimary,
                        focusedBorderColor = CeruColors.accent,
                        unfocusedBorderColor = CeruColors.border
                    )
                )
            },
            containerColor = CeruColors.surfaceElevated
        )
    }
}

/**
 * Shared empty-state card for the three tabs. It fills all space below the top row, with a
 * half-transparent surface and a 1 dp border drawn on the same 16 dp rounded shape as the clip.
 */
@Composable
private fun EmptyHint(text: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(16.dp))
            .background(CeruColors.surface.copy(alpha = 0.5f))
            .border(1.dp, CeruColors.border, RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.Center
    ) {
        // The text is centered by the Box's contentAlignment, and long hints wrap within the
        // card's width.
        Text(
            text = text,
            color = CeruColors.textSecondary,
            fontSize = 15.sp
        )
    }
}
