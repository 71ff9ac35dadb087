/*
 * Builds the app's top-level TV screen from MainViewModel state. Every view-model flow is
 * collected into Compose state, and the result shows one of two things: the full-screen player, or
 * a navigation rail beside the selected tab's screen with a mini player bar underneath. Dialogs
 * for adding to a playlist and for app updates sit on top, along with a fading toast. Data flows
 * down as plain values, and every user action flows back up through lambdas into the view model or
 * its playerController, settingsRepository, pluginManager and lanServer. Visual mode, performance
 * mode and the album-derived palette are passed down through composition locals, which the rail
 * and its items read directly.
 */
package com.ixbefen.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixbefen.tv.data.VisualMode
import com.ixbefen.tv.ui.components.MiniPlayerBar
import com.ixbefen.tv.ui.components.TvFocusableSurface
import com.ixbefen.tv.ui.effects.FluidAuroraBackground
import com.ixbefen.tv.ui.effects.rememberDynamicAlbumPalette
import com.ixbefen.tv.ui.screens.DiscoverScreen
import com.ixbefen.tv.ui.screens.FullPlayerScreen
import com.ixbefen.tv.ui.screens.LibraryScreen
import com.ixbefen.tv.ui.screens.PluginScreen
import com.ixbefen.tv.ui.screens.SearchScreen
import com.ixbefen.tv.ui.screens.SettingsScreen
import com.ixbefen.tv.ui.theme.CeruColors
import com.ixbefen.tv.ui.theme.LocalDynamicPalette
import com.ixbefen.tv.ui.theme.LocalPerformanceMode
import com.ixbefen.tv.ui.theme.LocalVisualMode

/**
 * Recomposes whenever any collected flow emits. It keeps no UI state of its own except the last
 * toast text, so switching tabs or reopening the player depends entirely on what the view model
 * reports back.
 */
@Composable
fun CeruTvRoot(viewModel: MainViewModel) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED by
    // default, so while the activity is stopped these values can lag behind the flows until it
    // becomes visible again.
    val selectedTab by viewModel.selectedTab.collectAsStateWithLifecycle()
    val isFullPlayerOpen by viewModel.isFullPlayerOpen.collectAsStateWithLifecycle()
    val toastMessage by viewModel.toastMessage.collectAsStateWithLifecycle()

    val playbackState by viewModel.playbackState.collectAsStateWithLifecycle()
    val discoverState by viewModel.discoverState.collectAsStateWithLifecycle()
    val searchState by viewModel.searchState.collectAsStateWithLifecycle()
    val marketState by viewModel.marketState.collectAsStateWithLifecycle()
    val plugins by viewModel.plugins.collectAsStateWithLifecycle()
    val pluginErrors by viewModel.pluginErrors.collectAsStateWithLifecycle()
    val pluginLogs by viewModel.pluginLogs.collectAsStateWithLifecycle()
    val lanServerUrl by viewModel.lanServerUrl.collectAsStateWithLifecycle()
    val favorites by viewModel.favorites.collectAsStateWithLifecycle()
    val favoriteKeys by viewModel.favoriteKeys.collectAsStateWithLifecycle()
    val recentPlays by viewModel.recentPlays.collectAsStateWithLifecycle()
    val localPlaylists by viewModel.localPlaylists.collectAsStateWithLifecycle()
    val openedLocalPlaylist by viewModel.openedLocalPlaylist.collectAsStateWithLifecycle()
    val openedLocalPlaylistSongs by viewModel.openedLocalPlaylistSongs.collectAsStateWithLifecycle()
    val songPendingAddToPlaylist by viewModel.songPendingAddToPlaylist.collectAsStateWithLifecycle()
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val updateState by viewModel.updateState.collectAsStateWithLifecycle()

    // Prefers a plugin that is both active and enabled, then falls back to the first enabled one,
    // and gives null for an empty list or when none is enabled. For example, with [A enabled, B
    // active but disabled, C active and enabled] the result is C; without C it is A.
    val activePlugin = plugins.firstOrNull { it.isActive && it.enabled } ?: plugins.firstOrNull { it.enabled }

    // The palette is keyed on the current cover URL, which is null when nothing is loaded, and on
    // settings.isCinemaMode, so changing songs or that setting produces a new palette.
    val currentSong = playbackState.currentSong
    val dynamicPalette = rememberDynamicAlbumPalette(
        imageUrl = currentSong?.img,
        enabled = settings.isCinemaMode,
    )

    // ===== 系统 BACK 钩子 =====
    // 全屏播放器 / 歌单详情 / 本地歌单详情打开时拦截 BACK，改为关闭并返回上一层。
    BackHandler(enabled = isFullPlayerOpen) {
        // The three back conditions exclude each other (player open, or player closed on DISCOVER,
        // or player closed on LIBRARY), so at most one handler is enabled at a time. When none is,
        // back falls through to the default dispatcher behaviour.
        viewModel.closeFullPlayer()
    }
    // Only intercepts back while a playlist detail is open on the Discover tab. When the state's
    // openedPlaylist goes null, the handler disables itself.
    BackHandler(enabled = !isFullPlayerOpen && selectedTab == TvNavTab.DISCOVER && discoverState.openedPlaylist != null) {
        viewModel.closePlaylistDetail()
    }
    // Same pattern for the Library tab: back closes the opened local playlist instead of leaving
    // the screen.
    BackHandler(enabled = !isFullPlayerOpen && selectedTab == TvNavTab.LIBRARY && openedLocalPlaylist != null) {
        viewModel.closeLocalPlaylist()
    }

    // 向下提供视觉模式、性能模式与动态取色调色板
    CompositionLocalProvider(
        LocalVisualMode provides settings.visualMode,
        LocalPerformanceMode provides settings.performanceMode,
        LocalDynamicPalette provides dynamicPalette,
    ) {
        // Children are drawn in declaration order: background layer, then player or tab content,
        // then dialogs, then the toast. The toast comes last so it paints above the content inside
        // this Box.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(CeruColors.bg),
            contentAlignment = Alignment.TopStart,
        ) {
            // 全屏播放器未打开时按视觉模式绘制背景
            if (!isFullPlayerOpen) {
                // Any visual mode other than CINEMA and STANDARD adds no layer, leaving only the
                // solid CeruColors.bg. While the full player is open, this whole block is skipped
                // as well.
                if (settings.visualMode == VisualMode.CINEMA) {
                    // The animated background is driven by the same palette that is provided to
                    // children, plus the playing flag and the cover URL, so it reacts to
                    // pause/play and to track changes.
                    FluidAuroraBackground(
                        palette = dynamicPalette,
                        isPlaying = playbackState.isPlaying,
                        albumArtUrl = playbackState.currentSong?.img,
                        0.72f,
                    )
                } else if (settings.visualMode == VisualMode.STANDARD) {
                    // 普通模式叠加两层径向渐变
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                androidx.compose.ui.graphics.Brush.radialGradient(
                                    colors = listOf(
                                        androidx.compose.ui.graphics.Color(0x2A0EA5E9),
                                        androidx.compose.ui.graphics.Color.Transparent,
                                    ),
                                    center = androidx.compose.ui.geometry.Offset(1550f, 140f),
                                    radius = 950f,
                                ),
                            ),
                    )
                    // Brush offsets and radii are in pixels, not dp. The two centres at (1550,
                    // 140) and (420, 980) therefore stay fixed regardless of screen density or
                    // size; on a 1920×1080 layout they sit near the top-right and bottom-left
                    // corners.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                androidx.compose.ui.graphics.Brush.radialGradient(
                                    colors = listOf(
                                        androidx.compose.ui.graphics.Color(0x1E6366F1),
                                        androidx.compose.ui.graphics.Color.Transparent,
                                    ),
                                    center = androidx.compose.ui.geometry.Offset(420f, 980f),
                                    radius = 820f,
                                ),
                            ),
                    )
                }
            }

            // Both flags are required. If isFullPlayerOpen is true while currentSong is null, the
            // else branch draws the rail and tabs, even though the full-player BackHandler stays
            // enabled and the tab-level ones stay disabled.
            if (isFullPlayerOpen && playbackState.currentSong != null) {
                // The `!!` on currentSong is needed because playbackState is a delegated property,
                // so Kotlin cannot smart-cast it; the condition just above guarantees it is
                // non-null. The favourite flag comes from a key lookup in favoriteKeys rather than
                // from the song itself.
                FullPlayerScreen(
                    playback = playbackState,
                    settings = settings,
                    plugins = plugins,
                    isFavorite = favoriteKeys.contains(playbackState.currentSong!!.uniqueKey),
                    onClose = { viewModel.closeFullPlayer() },
                    onTogglePlayPause = { viewModel.playerController.togglePlayPause() },
                    onNext = { viewModel.playerController.next() },
                    onPrevious = { viewModel.playerController.previous() },
                    onSeekBy = { viewModel.playerController.seekBy(it) },
                    onCyclePlayMode = { viewModel.playerController.cyclePlayMode() },
                    onSwitchQuality = { viewModel.playerController.switchQuality(it) },
                    onSwitchSource = { viewModel.playerController.switchSource(it) },
                    onToggleFavorite = { viewModel.toggleFavorite(it) },
                    onPlayQueueIndex = { viewModel.playerController.playFromQueue(it) },
                    onCycleVisualMode = {
                        viewModel.showToast("已切换至：${viewModel.settingsRepository.cycleVisualMode().label}")
                    },
                    onTogglePlayerStyle = {
                        val next = viewModel.settingsRepository.togglePlayerVisualStyle()
                        viewModel.showToast("已切换全屏样式：${next.label}")
                    },
                )
            } else {
                // The rail has a fixed width, and the content column takes the rest of the width
                // via weight(1f).
                Row(
                    modifier = Modifier
                        .fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // ===== 侧边导航栏 =====
                    TvNavigationRail(
                        selectedTab = selectedTab,
                        pluginCount = plugins.size,
                        visualMode = settings.visualMode,
                        onTabSelected = { viewModel.selectTab(it) },
                    )

                    // 主内容区
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(horizontal = 24.dp, vertical = 18.dp),
                    ) {
                        // weight(1f) gives the tab screen all height left after the spacer and
                        // mini player bar, which keep their natural heights at the bottom.
                        Box(
                            modifier = Modifier.weight(1f),
                        ) {
                            // Only the selected tab's screen is in composition. Switching tabs
                            // removes the others, so anything they hold in remember is lost and
                            // rebuilt when the user returns.
                            when (selectedTab) {
                                TvNavTab.DISCOVER -> {
                                    // Selecting a tag calls loadDiscover with it, while refresh
                                    // calls it with forceChartsReload = true. The plugins shortcut
                                    // just switches the selected tab.
                                    DiscoverScreen(
                                        state = discoverState,
                                        plugins = plugins,
                                        activePlugin = activePlugin,
                                        recentPlays = recentPlays,
                                        currentSongKey = playbackState.currentSong?.uniqueKey,
                                        favoriteKeys = favoriteKeys,
                                        onSelectSource = { viewModel.selectDiscoverSource(it) },
                                        onSelectTag = { viewModel.loadDiscover(it) },
                                        onRefresh = { viewModel.loadDiscover(forceChartsReload = true) },
                                        onOpenPlaylist = { viewModel.openPlaylistDetail(it) },
                                        onClosePlaylist = { viewModel.closePlaylistDetail() },
                                        onPlaySong = { song, songs -> viewModel.playSong(song, songs) },
                                        onToggleFavorite = { viewModel.toggleFavorite(it) },
                                        onAddToPlaylist = { viewModel.requestAddToPlaylist(it) },
                                        onGoToPlugins = { viewModel.selectTab(TvNavTab.PLUGINS) },
                                    )
                                }

                                TvNavTab.SEARCH -> {
                                    // The keyword lives in the view model's searchState; each
                                    // keystroke is sent up, and the screen receives the text back
                                    // through that state.
                                    SearchScreen(
                                        state = searchState,
                                        plugins = plugins,
                                        lanServerUrl = lanServerUrl,
                                        currentSongKey = playbackState.currentSong?.uniqueKey,
                                        favoriteKeys = favoriteKeys,
                                        onKeywordChange = { viewModel.updateSearchKeyword(it) },
                                        onSelectSource = { viewModel.selectSearchSource(it) },
                                        onSearch = { viewModel.performSearch(it) },
                                        onPlaySong = { song, songs -> viewModel.playSong(song, songs) },
                                        onToggleFavorite = { viewModel.toggleFavorite(it) },
                                        onAddToPlaylist = { viewModel.requestAddToPlaylist(it) },
                                    )
                                }

                                TvNavTab.PLUGINS -> {
                                    // Market refresh is requested with silent = false. LAN address
                                    // refresh and log clearing skip the view model's own methods
                                    // and go straight to lanServer and pluginManager.
                                    PluginScreen(
                                        marketState = marketState,
                                        installedPlugins = plugins,
                                        pluginErrors = pluginErrors,
                                        pluginLogs = pluginLogs,
                                        lanServerUrl = lanServerUrl,
                                        onSelectMarketCategory = { viewModel.selectMarketCategory(it) },
                                        onRefreshMarketCatalog = { viewModel.refreshMarketCatalog(silent = false) },
                                        onInstallMarketPlugin = { viewModel.installMarketPlugin(it) },
                                        onInstallCategoryBundle = { viewModel.installCategoryBundle(it) },
                                        onUpdateCategoryPlugins = { viewModel.updateCategoryPlugins(it) },
                                        onRefreshLanIp = { viewModel.lanServer.refreshAddress() },
                                        onImportFromUrl = { url -> viewModel.importPluginFromUrl(url) },
                                        onImportSampleDemo = { viewModel.importSampleDemoPlugin() },
                                        onActivatePlugin = { viewModel.activatePlugin(it) },
                                        onReloadPlugin = { viewModel.reloadPlugin(it) },
                                        onTestPlugin = { viewModel.testPlugin(it) },
                                        onDeletePlugin = { viewModel.deletePlugin(it) },
                                        onClearLogs = { viewModel.pluginManager.clearLogs() },
                                    )
                                }

                                TvNavTab.LIBRARY -> {
                                    // Opening and closing a local playlist updates
                                    // openedLocalPlaylist, which also drives the Library
                                    // BackHandler above.
                                    LibraryScreen(
                                        favorites = favorites,
                                        recentPlays = recentPlays,
                                        localPlaylists = localPlaylists,
                                        openedLocalPlaylist = openedLocalPlaylist,
                                        openedLocalPlaylistSongs = openedLocalPlaylistSongs,
                                        currentSongKey = playbackState.currentSong?.uniqueKey,
                                        favoriteKeys = favoriteKeys,
                                        onPlaySong = { song, songs -> viewModel.playSong(song, songs) },
                                        onToggleFavorite = { viewModel.toggleFavorite(it) },
                                        onAddToPlaylist = { viewModel.requestAddToPlaylist(it) },
                                        onCreatePlaylist = { viewModel.createLocalPlaylist(it) },
                                        onDeletePlaylist = { viewModel.deleteLocalPlaylist(it) },
                                        onOpenLocalPlaylist = { viewModel.openLocalPlaylist(it) },
                                        onCloseLocalPlaylist = { viewModel.closeLocalPlaylist() },
                                        onClearRecent = { viewModel.clearRecentPlays() },
                                    )
                                }

                                TvNavTab.SETTINGS -> {
                                    // Each setting is written to settingsRepository and comes back
                                    // through the settings flow, which recomposes this tree. Only
                                    // auto-resume, visual mode and player style also show a toast
                                    // confirming the change.
                                    SettingsScreen(
                                        settings = settings,
                                        updateState = updateState,
                                        lanServerUrl = lanServerUrl,
                                        // The LAN server binds from its default port 18960 upward.
                                        port = 18960,
                                        onSelectQuality = { viewModel.settingsRepository.setPreferredQuality(it) },
                                        onSelectFontScale = { viewModel.settingsRepository.setLyricFontScale(it) },
                                        onToggleCrossSource = { viewModel.settingsRepository.setAutoCrossSourceMatch(it) },
                                        onToggleTranslation = { viewModel.settingsRepository.setShowTranslationLyrics(it) },
                                        onToggleAutoResume = {
                                            viewModel.settingsRepository.setAutoResumeOnLaunch(it)
                                            viewModel.showToast(if (it) "已开启：打开应用自动续播上次歌曲" else "已关闭启动自动续播")
                                        },
                                        onSelectVisualMode = {
                                            viewModel.settingsRepository.setVisualMode(it)
                                            viewModel.showToast("已切换至：${it.label}")
                                        },
                                        onSelectPlayerVisualStyle = {
                                            viewModel.settingsRepository.setPlayerVisualStyle(it)
                                            viewModel.showToast("全屏样式已设为：${it.label}")
                                        },
                                        onCheckUpdate = { viewModel.checkAppUpdateManual() },
                                        onOpenUpdateDialog = { viewModel.openUpdateDialog() },
                                    )
                                }
                            }
                        }

                        // ===== 底部迷你播放条 =====
                        if (playbackState.currentSong != null) {
                            // The spacer and mini bar exist only while a song is loaded; otherwise
                            // the tab screen fills the whole column height.
                            Spacer(Modifier.height(10.dp))
                            // Expanding sets the full-player flag, which swaps this whole Row for
                            // FullPlayerScreen on the next recomposition.
                            MiniPlayerBar(
                                state = playbackState,
                                onExpand = { viewModel.openFullPlayer() },
                                onTogglePlayPause = { viewModel.playerController.togglePlayPause() },
                                onNext = { viewModel.playerController.next() },
                            )
                        }
                    }
                }
            }

            // ===== 加入歌单弹窗 =====
            if (songPendingAddToPlaylist != null) {
                // There is no confirm button: choosing a playlist row performs the add, and "取消"
                // or an outside tap dismisses. Whether the dialog closes after an add depends on
                // the view model clearing songPendingAddToPlaylist. With no local playlists, only
                // the cancel button remains.
                AlertDialog(
                    onDismissRequest = { viewModel.dismissAddToPlaylist() },
                    confirmButton = {},
                    dismissButton = {
                        TextButton(onClick = { viewModel.dismissAddToPlaylist() }) {
                            Text("取消")
                        }
                    },
                    title = {
                        Text(
                            text = "添加到歌单：${songPendingAddToPlaylist?.name.orEmpty()}",
                            color = CeruColors.textPrimary,
                        )
                    },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Each click reads songPendingAddToPlaylist again at click time, so if
                            // it has already been cleared, the click does nothing.
                            localPlaylists.forEach { playlist ->
                                TextButton(
                                    onClick = {
                                        songPendingAddToPlaylist?.let { song ->
                                            viewModel.addSongToLocalPlaylist(playlist, song)
                                        }
                                    },
                                ) {
                                    // One button per local playlist, in the list's order, labelled
                                    // with the playlist name.
                                    Text(text = playlist.name, color = CeruColors.textPrimary)
                                }
                            }
                        }
                    },
                    containerColor = CeruColors.surfaceElevated,
                )
            }

            // ===== 在线更新弹窗 =====
            val availableUpdate = updateState.availableUpdate
            // availableUpdate is copied into a local val so the null check also holds inside the
            // dialog lambdas.
            if (updateState.showDialog && availableUpdate != null) {
                // While isDownloading is true, an outside tap or back is ignored and both buttons
                // are disabled, so the dialog cannot be left from the UI until the download state
                // changes.
                AlertDialog(
                    onDismissRequest = {
                        if (!updateState.isDownloading) {
                            // Dismissal is allowed only when no download is running.
                            viewModel.dismissUpdateDialog()
                        }
                    },
                    confirmButton = {
                        TextButton(
                            onClick = { viewModel.startAppUpdateDownload() },
                            enabled = !updateState.isDownloading,
                        ) {
                            // The same button's label switches to a downloading message while it
                            // is disabled.
                            Text(if (updateState.isDownloading) "正在下载…" else "立即更新")
                        }
                    },
                    dismissButton = {
                        TextButton(
                            onClick = { viewModel.ignoreAppUpdate() },
                            enabled = !updateState.isDownloading,
                        ) {
                            // Ignoring is routed to ignoreAppUpdate, which is separate from plain
                            // dismissal.
                            Text("忽略此版本")
                        }
                    },
                    title = {
                        Text(
                            text = "发现新版本 ${availableUpdate.versionName}",
                            color = CeruColors.textPrimary,
                        )
                    },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The changelog text is shown as is; a download note is added below it
                            // during a download.
                            Text(text = availableUpdate.changelog, color = CeruColors.textSecondary)
                            if (updateState.isDownloading) {
                                Text(text = "正在下载更新…", color = CeruColors.textMuted)
                            }
                        }
                    },
                    containerColor = CeruColors.surfaceElevated,
                )
            }

            // ===== Toast 悬浮层：保留最后一条非空消息，供淡出动画期间显示 =====
            val latestMessage = remember { mutableStateOf("") }
            // Null or blank messages never overwrite the kept text. The `!!` is needed because the
            // delegated property cannot be smart-cast. A blank but non-null message still makes
            // the toast visible (see visible below) while it shows the previous text; for example,
            // "A", then null, then "  " shows "A" again.
            if (toastMessage != null && toastMessage!!.isNotBlank()) {
                latestMessage.value = toastMessage!!
            }

            // Visibility follows only toastMessage != null. The top offset is 68dp over the full
            // player and 18dp otherwise.
            AnimatedVisibility(
                visible = toastMessage != null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = if (isFullPlayerOpen) 68.dp else 18.dp),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // The toast border follows the album palette in cinema mode and a fixed accent in
                // every other mode.
                val toastAccent = if (settings.visualMode == VisualMode.CINEMA) dynamicPalette.primary else CeruColors.cyan
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(CeruColors.surfaceElevated)
                        .border(1.dp, toastAccent.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
                        .padding(horizontal = 22.dp, vertical = 12.dp),
                ) {
                    // Reads the kept text, not toastMessage, so the text stays during the fade-out
                    // after the message becomes null.
                    Text(
                        text = latestMessage.value,
                        color = CeruColors.textPrimary,
                        fontSize = 15.sp,
                    )
                }
            }
        }
    }
}

/**
 * Draws the fixed-width side rail: a logo header and the five tab buttons, then a small info
 * panel. The whole column scrolls vertically when it does not fit. It reads LocalDynamicPalette,
 * so it relies on being composed inside the provider in CeruTvRoot.
 */
@Composable
private fun TvNavigationRail(
    selectedTab: TvNavTab,
    pluginCount: Int,
    visualMode: VisualMode,
    onTabSelected: (TvNavTab) -> Unit,
) {
    // The palette comes from the composition local, while the mode comes in as a parameter; both
    // originate from the values CeruTvRoot provides.
    val accentPalette = LocalDynamicPalette.current
    val isCinema = visualMode == VisualMode.CINEMA

    // 侧边栏纵向渐变背景
    val railBackground = if (isCinema) {
        // In cinema mode the top of the gradient is the palette's ambientDark at alpha 0.84, so
        // the rail tint changes with the album cover.
        Brush.verticalGradient(
            colors = listOf(
                accentPalette.ambientDark.copy(alpha = 0.84f),
                Color(0xD8050912),
            ),
        )
    } else {
        // Outside cinema mode the gradient uses two fixed colours and does not depend on the
        // palette.
        Brush.verticalGradient(
            colors = listOf(
                Color(0xF5080F1E),
                Color(0xF5060B16),
            ),
        )
    }

    // remember keeps the scroll position across recompositions, for example when pluginCount
    // changes the plugin label.
    val scrollState = rememberScrollState()

    // background and border are applied before verticalScroll, so they stay fixed to the rail's
    // full height while its contents scroll. The padding is applied after, so it scrolls together
    // with the content.
    Column(
        modifier = Modifier
            .width(188.dp)
            .fillMaxHeight()
            .background(railBackground)
            .border(
                1.dp,
                if (isCinema) accentPalette.primary.copy(alpha = 0.18f) else CeruColors.borderSubtle,
            )
            .verticalScroll(scrollState)
            .padding(horizontal = 10.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Groups the logo and tabs so that the outer 16dp spacing falls only between this group
        // and the bottom info panel.
        Column {
            // Logo 区域
            Row(
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The logo tile's gradient follows the palette in cinema mode and fixed accent
                // colours otherwise.
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (isCinema) {
                                Brush.linearGradient(
                                    listOf(
                                        accentPalette.primary,
                                        accentPalette.secondary,
                                        Color.White,
                                    ),
                                )
                            } else {
                                Brush.linearGradient(
                                    listOf(
                                        CeruColors.cyan,
                                        CeruColors.accent,
                                        CeruColors.indigo,
                                    ),
                                )
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The note icon uses a fixed dark tint whatever the tile's gradient.
                    Icon(
                        imageVector = Icons.Default.MusicNote,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = androidx.compose.ui.graphics.Color(0xFF04131C),
                    )
                }
                Spacer(modifier = Modifier.width(9.dp))
                // weight(1f) gives the titles the width left over after the logo, so long text
                // ends in an ellipsis instead of overflowing the rail.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "爱听音乐",
                        color = CeruColors.textPrimary,
                        fontSize = 16.5.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The subtitle gets an extra suffix in cinema mode and takes its colour from
                    // the palette.
                    Text(
                        text = if (isCinema) "ATMusicTV · 流光" else "ATMusicTV",
                        color = if (isCinema) accentPalette.primary else CeruColors.cyan,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // Fixed gap between the logo header and the tab list.
            Spacer(modifier = Modifier.height(16.dp))

            // 主 Tab 列表
            val tabs = listOf(
                Triple(TvNavTab.DISCOVER, Icons.Default.Explore, "发现"),
                Triple(TvNavTab.SEARCH, Icons.Default.Search, "搜索"),
                Triple(TvNavTab.PLUGINS, Icons.Default.Extension, "插件中心 ($pluginCount)"),
                Triple(TvNavTab.LIBRARY, Icons.Default.LibraryMusic, "我的音乐"),
                Triple(TvNavTab.SETTINGS, Icons.Default.Settings, "设置"),
            )

            // List order is rail order. The plugin entry's label includes the installed count, so
            // three plugins give "插件中心 (3)".
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each Triple is destructured into the tab, its icon and its label; the tab value
                // itself is passed back on click.
                tabs.forEach { (tab, icon, titleText) ->
                    val isSelected = selectedTab == tab
                    // Clicking only reports the tab upward. The highlight moves once the view
                    // model emits a new selectedTab and this rail recomposes.
                    RailNavItem(
                        icon = icon,
                        title = titleText,
                        selected = isSelected,
                        onClick = { onTabSelected(tab) },
                    )
                }
            }
        }

        // 底部画质与版本信息
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(androidx.compose.ui.graphics.Color(0x66101B30)) // 暗色半透明背板
                .padding(horizontal = 10.dp, vertical = 8.dp),
        ) {
            // Shows the current mode's shortLabel; the text colour follows the palette in cinema
            // mode.
            Text(
                text = "画质：${visualMode.shortLabel} · v1.1.0",
                color = if (isCinema) accentPalette.primary else CeruColors.textSecondary,
                fontSize = 10.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Static hint line, ellipsized like the other rail text so it never wraps.
            Text(
                text = "支持遥控方向键 / 触屏滑动",
                color = CeruColors.textMuted,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * A single rail button. It reads the visual mode and palette from composition locals rather than
 * parameters, so it must be composed under CeruTvRoot's provider to pick up the cinema accent.
 */
@Composable
private fun RailNavItem(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val visualMode = LocalVisualMode.current
    val palette = LocalDynamicPalette.current
    // Cinema mode uses the album palette's primary colour as the accent, and every other mode uses
    // a fixed accent.
    val accentColor = if (visualMode == VisualMode.CINEMA) palette.primary else CeruColors.cyan

    // TvFocusableSurface passes its focus state into the content lambda as `focused`. A selected
    // item gets an accent-tinted container at alpha 0.16, a focused one gets surfaceFocused and is
    // scaled to 1.03.
    TvFocusableSurface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        containerColor = if (selected) accentColor.copy(alpha = 0.16f) else Color.Transparent,
        focusedContainerColor = CeruColors.surfaceFocused,
        selected = selected,
        focusedScale = 1.03f,
        Color.Transparent,
    ) { focused ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 左侧竖条指示器
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(18.dp)
                    .clip(RoundedCornerShape(99.dp))
                    .background(
                        when {
                            // Focus takes precedence over selection: a focused item shows the full
                            // accent bar, a selected but unfocused one shows it at alpha 0.85, and
                            // any other item shows no bar.
                            focused -> accentColor
                            selected -> accentColor.copy(alpha = 0.85f)
                            else -> Color.Transparent
                        },
                    ),
            )
            Spacer(modifier = Modifier.width(9.dp))
            // Selected and focused share the same accent icon tint, so the bar's alpha is what
            // tells them apart.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = if (selected || focused) accentColor else CeruColors.textSecondary,
            )
            Spacer(modifier = Modifier.width(10.dp))
            // weight(1f) lets the title use the rest of the row and ellipsize; selected or focused
            // items switch to primary colour and SemiBold.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = if (selected || focused) CeruColors.textPrimary else CeruColors.textSecondary,
                fontSize = 13.sp,
                fontWeight = if (selected || focused) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
