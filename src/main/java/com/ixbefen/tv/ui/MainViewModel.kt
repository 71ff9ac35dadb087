/*
 * Drives the TV app's main screen state. The selected tab, full-player visibility, toasts,
 * discovery, search, plugin market and local-playlist dialogs live in private MutableStateFlows,
 * each exposed read-only and replaced through copy() on every change. Player, plugin, LAN server,
 * settings and update state are passed through as-is, while favorites, recent plays and local
 * playlists become eagerly collected StateFlows built from the DAOs. Phone remote commands and
 * voice commands are collected for the whole ViewModel lifetime and routed into the same search
 * and playback paths the UI calls. Discovery and search each keep one Job that is cancelled before
 * a new one starts, and instances come from the nested Factory.
 */
package com.ixbefen.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.ixbefen.tv.IxbeFenTvApp
import com.ixbefen.tv.data.AppSettingsRepository
import com.ixbefen.tv.data.TvSettingsState
import com.ixbefen.tv.data.db.FavoriteDao
import com.ixbefen.tv.data.db.FavoriteSongEntity
import com.ixbefen.tv.data.db.LocalPlaylistDao
import com.ixbefen.tv.data.db.LocalPlaylistEntity
import com.ixbefen.tv.data.db.LocalPlaylistSongEntity
import com.ixbefen.tv.data.db.RecentPlayDao
import com.ixbefen.tv.data.model.MarketPluginItem
import com.ixbefen.tv.data.model.PlaylistSummary
import com.ixbefen.tv.data.model.PluginLogEntry
import com.ixbefen.tv.data.model.PluginRecord
import com.ixbefen.tv.data.model.SongItem
import com.ixbefen.tv.player.PlaybackUiState
import com.ixbefen.tv.player.PlayerController
import com.ixbefen.tv.plugin.PluginManager
import com.ixbefen.tv.sdk.MusicSdkRepository
import com.ixbefen.tv.server.LanPluginServer
import com.ixbefen.tv.server.RemoteCommand
import com.ixbefen.tv.update.AppUpdateManager
import com.ixbefen.tv.update.AppUpdateUiState
import com.ixbefen.tv.voice.VoiceCommand
import com.ixbefen.tv.voice.VoiceCommandBus
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every coroutine this class starts is launched in viewModelScope, so all of them, including the
 * command listeners, stop when the ViewModel is cleared.
 */
class MainViewModel(
    internal val sdkRepository: MusicSdkRepository,
    val pluginManager: PluginManager,
    val playerController: PlayerController,
    val lanServer: LanPluginServer,
    private val favoriteDao: FavoriteDao,
    private val recentPlayDao: RecentPlayDao,
    private val localPlaylistDao: LocalPlaylistDao,
    val settingsRepository: AppSettingsRepository,
    val updateManager: AppUpdateManager
) : ViewModel() {

    /**
     * Holds the current discovery load; loadDiscover cancels it before launching another, so an
     * earlier, slower source or tag cannot overwrite newer charts and playlists.
     */
    private var discoverJob: Job? = null

    /**
     * Shared by performSearch and the voice search path, which both cancel it before launching, so
     * the search started last is the only one that writes results.
     */
    private var searchJob: Job? = null

    private val _selectedTab = MutableStateFlow(TvNavTab.DISCOVER)
    val selectedTab: StateFlow<TvNavTab> = _selectedTab.asStateFlow()

    private val _isFullPlayerOpen = MutableStateFlow(false)
    val isFullPlayerOpen: StateFlow<Boolean> = _isFullPlayerOpen.asStateFlow()

    /**
     * Current toast text, or null when none is shown; showToast sets it and later clears it only
     * if no other message replaced it in the meantime.
     */
    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    // Discovery State
    internal val _discoverState = MutableStateFlow(
        DiscoverUiState(selectedSource = settingsRepository.state.value.discoverSource)
    )
    /**
     * The initial selected source is read once from the settings snapshot at construction; later
     * changes go through selectDiscoverSource, which writes both the settings and this state.
     */
    val discoverState: StateFlow<DiscoverUiState> = _discoverState.asStateFlow()

    private val _searchState = MutableStateFlow(SearchUiState())
    val searchState: StateFlow<SearchUiState> = _searchState.asStateFlow()

    /**
     * Starts with the built-in catalog so the market has items before any online sync;
     * refreshMarketCatalog replaces the list only when a fetch succeeds.
     */
    private val _marketState = MutableStateFlow(
        MarketUiState(
            items = pluginManager.marketRepository.getBuiltinCatalog()
        )
    )
    val marketState: StateFlow<MarketUiState> = _marketState.asStateFlow()

    /**
     * Non-null while the add-to-playlist picker is shown for this song; cleared by
     * dismissAddToPlaylist or after addSongToLocalPlaylist finishes its writes.
     */
    private val _songPendingAddToPlaylist = MutableStateFlow<SongItem?>(null)
    val songPendingAddToPlaylist: StateFlow<SongItem?> = _songPendingAddToPlaylist.asStateFlow()

    /**
     * Set at once by openLocalPlaylist, while its songs arrive separately in the flow below after
     * an IO read.
     */
    private val _openedLocalPlaylist = MutableStateFlow<LocalPlaylistEntity?>(null)
    val openedLocalPlaylist: StateFlow<LocalPlaylistEntity?> = _openedLocalPlaylist.asStateFlow()

    private val _openedLocalPlaylistSongs = MutableStateFlow<List<SongItem>>(emptyList())
    val openedLocalPlaylistSongs: StateFlow<List<SongItem>> = _openedLocalPlaylistSongs.asStateFlow()

    // Bindings directly from existing services
    val playbackState: StateFlow<PlaybackUiState> = playerController.state
    val plugins: StateFlow<List<PluginRecord>> = pluginManager.plugins
    val pluginErrors: StateFlow<Map<String, String>> = pluginManager.pluginErrors
    val pluginLogs: StateFlow<List<PluginLogEntry>> = pluginManager.logs
    val lanServerUrl: StateFlow<String> = lanServer.serverUrl
    val settings: StateFlow<TvSettingsState> = settingsRepository.state
    val updateState: StateFlow<AppUpdateUiState> = updateManager.state

    /**
     * Started eagerly in viewModelScope, so the DAO query is collected from construction until the
     * ViewModel is cleared; until the first emission the value is an empty list.
     */
    val favorites: StateFlow<List<SongItem>> = favoriteDao.observeAll()
        .map { list -> list.map { it.toSongItem() } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Set of uniqueKey values derived from favorites for fast is-favorite checks; it starts empty
     * and follows each favorites emission through one more map step.
     */
    val favoriteKeys: StateFlow<Set<String>> = favorites
        .map { it.map { s -> s.uniqueKey }.toSet() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /**
     * Same eager mapping as favorites, applied to the recent-play query, so clearRecentPlays
     * empties this list through the DAO rather than directly.
     */
    val recentPlays: StateFlow<List<SongItem>> = recentPlayDao.observeRecent()
        .map { list -> list.map { it.toSongItem() } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val localPlaylists: StateFlow<List<LocalPlaylistEntity>> = localPlaylistDao.observePlaylists()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay after the flows and jobs above or these calls would see them uninitialized. Each call
     * only launches work or returns early, so construction does not wait on network or disk.
     */
    init {
        loadDiscover()
        loadHotWords()
        listenLanRemoteCommands()
        listenVoiceCommands()
        maybeAutoResumeOnLaunch()
        checkAppUpdateOnLaunch()
    }

    // ==================== In-App Updates ====================

    private fun checkAppUpdateOnLaunch() {
        // Waits 2500 ms, then runs a check that asks for no toast when no newer release exists; a
        // failure is not reported on this path.
        viewModelScope.launch {
            kotlinx.coroutines.delay(2500L)
            updateManager.checkForUpdates(showNoUpdateToast = false)
        }
    }

    /**
     * The start toast appears before the check. A success with null means no newer release, a
     * success with a release names its version and build, and a failure shows its message or a
     * network hint when the message is null.
     */
    fun checkAppUpdateManual() {
        viewModelScope.launch {
            showToast("正在检查新版本...")
            val result = updateManager.checkForUpdates(showNoUpdateToast = true)
            result.onSuccess { release ->
                if (release == null) {
                    showToast("当前已是最新版本 v1.1.0 (Build 2)")
                } else {
                    showToast("发现新版本 v${release.versionName} (Build ${release.versionCode})")
                }
            }
            result.exceptionOrNull()?.let { err ->
                showToast("检查更新失败：${err.message ?: "请检查网络"}")
            }
        }
    }

    fun openUpdateDialog() {
        updateManager.showDialogIfAvailable()
    }

    fun dismissUpdateDialog() {
        updateManager.dismissDialog()
    }

    /**
     * Tells the manager to stop prompting for the current release, then points the user to the
     * manual check.
     */
    fun ignoreAppUpdate() {
        updateManager.ignoreCurrentUpdate()
        showToast("已忽略该版本提醒，可在设置中随时检查更新")
    }

    /**
     * Only failures are reported here; progress and success are left to the manager's own state.
     */
    fun startAppUpdateDownload() {
        viewModelScope.launch {
            val r = updateManager.downloadAndInstall()
            r.onFailure { err ->
                showToast("更新失败：${err.message ?: "请稍后重试"}")
            }
        }
    }

    /**
     * Reads the setting once at construction and launches nothing when it is off. Otherwise, after
     * 1100 ms it reads up to 30 recent plays on the IO dispatcher and, if the player is still
     * idle, starts the first of them with the whole list as its queue.
     */
    private fun maybeAutoResumeOnLaunch() {
        val enabled = settingsRepository.state.value.autoResumeOnLaunch
        if (!enabled) return
        viewModelScope.launch(Dispatchers.IO) {
            // Short delay before attempting to resume.
            kotlinx.coroutines.delay(1100L)
            // Don't auto resume if user already chose a song or voice bus pending.
            if (playerController.state.value.currentSong != null) return@launch
            // A voice command still waiting on the bus also blocks the resume.
            if (VoiceCommandBus.pending.value != null) return@launch
            // A failing query is treated like an empty history, so the resume ends quietly.
            val recent = runCatching { recentPlayDao.getRecent(30).map { it.toSongItem() } }.getOrDefault(emptyList())
            if (recent.isEmpty()) return@launch
            // Double-check in case state changed during the await
            // The player is used on the main thread only.
            withContext(Dispatchers.Main) {
                // Checked again on the main dispatcher because the IO read may have overlapped a
                // user, remote or voice start of playback.
                if (playerController.state.value.currentSong == null) {
                    val target = recent.first()
                    playerController.playSong(target, recent)
                    // The full player is not opened here; only a hint is shown.
                    showToast("已自动续播：${target.name}")
                }
            }
        }
    }

    /**
     * Collects the bus for the ViewModel lifetime; null means nothing is waiting. Each envelope is
     * consumed by its id before the command is dispatched.
     */
    private fun listenVoiceCommands() {
        viewModelScope.launch {
            VoiceCommandBus.pending.collect { envelope ->
                if (envelope == null) return@collect
                VoiceCommandBus.consume(envelope.id)
                when (val command = envelope.command) {
                    is VoiceCommand.PlayOrSearch -> handleVoicePlayOrSearch(command.keyword, command.autoPlay, command.preferredSource)
                    is VoiceCommand.Control -> handleVoiceControl(command.action)
                }
            }
        }
    }

    /**
     * Maps action words to player calls. play and stop/pause check isPlaying first, so they only
     * move toward their target state instead of toggling blindly. Unknown action strings are
     * ignored, and toggle is the only handled action with no toast.
     */
    private fun handleVoiceControl(action: String) {
        when (action) {
            "toggle" -> playerController.togglePlayPause()
            "next" -> {
                playerController.next()
                showToast("语音控制：下一首")
            }
            "play" -> {
                if (!playerController.state.value.isPlaying) {
                    playerController.togglePlayPause()
                }
                showToast("语音控制：继续播放")
            }
            "prev" -> {
                playerController.previous()
                showToast("语音控制：上一首")
            }
            "stop", "pause" -> {
                if (playerController.state.value.isPlaying) {
                    playerController.togglePlayPause()
                }
                showToast("语音控制：已暂停")
            }
        }
    }

    /**
     * Forces the UI onto the search tab with the spoken keyword, then searches and optionally
     * plays. A missing or unknown source becomes all; for example "KW" becomes kw and "xyz"
     * becomes all. Unlike performSearch, the source goes straight to sdkRepository.search, with no
     * per-platform fan-out and no plugin fallback.
     */
    private fun handleVoicePlayOrSearch(query: String, autoPlay: Boolean, source: String?) {
        val q = query.trim()
        if (q.isEmpty()) return
        val src = source?.lowercase()?.let {
            if (it in setOf("all", "wy", "kw", "kg")) it else "all"
        } ?: "all"

        // Force-switch selected tab to SEARCH
        _isFullPlayerOpen.value = false
        _selectedTab.value = TvNavTab.SEARCH
        _searchState.value = _searchState.value.copy(
            keyword = q,
            selectedSource = src,
            isSearching = true,
            hasSearched = true
        )
        showToast(
            if (autoPlay) "语音点歌：正在搜索「$q」..."
            else "语音搜索：「$q」"
        )
        // Stored in searchJob like performSearch, so only the newest search writes its results.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            val results = sdkRepository.search(q, src)
            _searchState.value = _searchState.value.copy(results = results, isSearching = false)
            // Plays only when autoPlay is set and something was found, then opens the full player.
            // An empty result shows the not-found toast whether or not autoPlay was set.
            if (autoPlay && results.isNotEmpty()) {
                val target = pickBestVoiceMatch(q, results)
                playerController.playSong(target, results)
                _isFullPlayerOpen.value = true
                showToast("语音点歌：正在播放「${target.name} - ${target.singer}」")
            } else if (results.isEmpty()) {
                showToast("未找到与「$q」相关的歌曲")
            }
        }
    }

    /**
     * Scores each result against the spoken query and returns the highest; on a tie the earlier
     * result wins because maxByOrNull keeps the first maximum. Example for query "hello world", an
     * unrelated singer and a supported source: a song named exactly "hello world" scores 40 + 8 +
     * 8 + 15 = 71, while "hello world live" scores 22 + 8 + 8 - 10 + 15 = 43.
     */
    private fun pickBestVoiceMatch(query: String, list: List<SongItem>): SongItem {
        // Simple name-match ranking: prefer exact name match, then starts-with, then contains
        val nameLower = query.lowercase().trim()
        // Each whitespace-separated word adds 8 for every field that contains it, so a query
        // mixing song and singer words still ranks well when the whole phrase matches neither
        // field.
        val keywords = nameLower.split(Regex("\\s+")).filter { it.isNotBlank() }
        // Fetched once per call rather than once per song; a result whose lowercased source is in
        // this set earns 15 points.
        val safeSources = pluginManager.getSupportedSources()

        fun scoreSong(item: SongItem): Int {
            val n = item.name.lowercase()
            val s = item.singer.lowercase()
            var sc = 0

            // Name matching
            sc += when {
                n == nameLower -> 40
                // The prefix bonus is withheld when the name carries any of the three marker
                // words, so such names fall through to the 12-point contains case.
                n.startsWith(nameLower) && !n.contains("翻唱") && !n.contains("女声") && !n.contains("伴奏") -> 22
                n.contains(nameLower) -> 12
                else -> 0
            }
            // Singer matching
            sc += when {
                s == nameLower -> 18
                s.contains(nameLower) -> 18
                else -> 0
            }
            // Keyword coverage
            keywords.forEach { k ->
                if (n.contains(k)) sc += 8
                if (s.contains(k)) sc += 8
            }
            // Demote accompaniment / DJ / live versions
            if (n.contains("伴奏") || n.contains("dj") || n.contains("live")) sc -= 10
            // Prefer supported sources
            if (safeSources.contains(item.source.lowercase())) sc += 15

            return sc
        }

        // The elvis branch is reached only for an empty list, which the caller rules out by
        // checking results first.
        return list.maxByOrNull { scoreSong(it) } ?: list.first()
    }

    /**
     * Handles phone remote commands for the ViewModel lifetime, one at a time in arrival order, so
     * the DAO read in Play holds back any commands queued behind it.
     */
    private fun listenLanRemoteCommands() {
        viewModelScope.launch {
            lanServer.remoteCommands.collect { command ->
                when (command) {
                    is RemoteCommand.Play -> {
                        // With nothing loaded, Play starts the entry returned by getRecent(1) as a
                        // one-song queue; with no history it does nothing and shows no toast. With
                        // a song loaded it only resumes and never pauses.
                        if (playerController.state.value.currentSong == null) {
                            val recent = recentPlayDao.getRecent(1).firstOrNull()
                            if (recent != null) {
                                playerController.playSong(recent.toSongItem(), listOf(recent.toSongItem()))
                                showToast("手机同步遥控：继续播放")
                            }
                        } else if (!playerController.state.value.isPlaying) {
                            playerController.togglePlayPause()
                        }
                    }
                    is RemoteCommand.Pause -> {
                        if (playerController.state.value.isPlaying) {
                            playerController.togglePlayPause()
                        }
                        showToast("手机同步遥控：暂停")
                    }
                    is RemoteCommand.Search -> {
                        _isFullPlayerOpen.value = false
                        _selectedTab.value = TvNavTab.SEARCH
                        // The keyword is written first, and performSearch then runs it under
                        // whichever search source is currently selected.
                        updateSearchKeyword(command.keyword)
                        performSearch(command.keyword)
                        showToast("已接收手机推送搜索：${command.keyword}")
                    }
                    RemoteCommand.Next -> {
                        playerController.next()
                        showToast("手机同步遥控：下一首")
                    }
                    RemoteCommand.Previous -> {
                        playerController.previous()
                        showToast("手机同步遥控：上一首")
                    }
                    RemoteCommand.TogglePlayPause -> {
                        playerController.togglePlayPause()
                    }
                    is RemoteCommand.SetVolume -> {
                        // The command supplies its own normalized percent, and that same value is
                        // shown in the toast.
                        val percent = command.normalizedPercent()
                        playerController.setVolumeProgress(percent)
                        showToast("手机同步遥控：音量调至 $percent%")
                    }
                    is RemoteCommand.AdjustVolume -> {
                        // Each step is fixed at 5 points. The toast reads the level back after the
                        // change, so it reports what the player actually holds rather than a
                        // computed value.
                        val direction = if (command.normalizedUp()) 1 else -1
                        playerController.adjustVolume(direction * 5)
                        val actualVol = playerController.getVolumeLevelPercent()
                        showToast("手机同步遥控：音量${if (direction == 1) "+" else "-" }5%（现 $actualVol%）")
                    }
                }
            }
        }
    }

    fun selectTab(tab: TvNavTab) {
        _selectedTab.value = tab
    }

    /**
     * Ignored while no song is loaded, so this entry point cannot open an empty full player.
     */
    fun openFullPlayer() {
        if (playerController.state.value.currentSong != null) {
            _isFullPlayerOpen.value = true
        }
    }

    fun closeFullPlayer() {
        _isFullPlayerOpen.value = false
    }

    /**
     * Each call starts its own timer coroutine. After 3200 ms the message is cleared only if it is
     * still the same text, so an older timer does not cut short a newer toast.
     */
    fun showToast(msg: String) {
        viewModelScope.launch {
            _toastMessage.value = msg
            delay(3200L)
            if (_toastMessage.value == msg) {
                _toastMessage.value = null
            }
        }
    }

    // ==================== Discovery Operations ====================

    fun selectDiscoverSource(sourceId: String) {
        // Normalizes the id, with blank input falling back to wy; for example " KW " becomes kw.
        // Clearing charts, playlists and the opened detail keeps the old source's data off screen
        // while the new one loads, and charts are force-reloaded as well.
        val next = sourceId.trim().lowercase().ifBlank { "wy" }
        settingsRepository.setDiscoverSource(next)
        _discoverState.value = _discoverState.value.copy(
            selectedSource = next,
            charts = emptyList(),
            playlists = emptyList(),
            openedPlaylist = null,
            openedPlaylistSongs = emptyList()
        )
        loadDiscover(source = next, forceChartsReload = true)
    }

    /**
     * Defaults come from the current state, so a call with no arguments refreshes the same tag and
     * source. Charts are reused unless forced or empty, while playlists are refetched on every
     * call.
     */
    fun loadDiscover(
        tag: String = _discoverState.value.selectedTag,
        source: String = _discoverState.value.selectedSource,
        forceChartsReload: Boolean = false
    ) {
        discoverJob?.cancel()
        discoverJob = viewModelScope.launch {
            _discoverState.value = _discoverState.value.copy(
                selectedSource = source,
                selectedTag = tag,
                isLoading = true
            )

            // Evaluated after the state update above, so a tag change on the same source keeps the
            // existing charts and reloads only playlists.
            val needCharts = forceChartsReload || _discoverState.value.charts.isEmpty()
            // Charts and playlists are requested in parallel, and coroutineScope returns only
            // after both complete.
            val (charts, playlists) = coroutineScope {
                (async {
                    if (needCharts) {
                        if (source.equals("wy", true)) {
                            // For wy, the SDK's default charts are tried first and the call is
                            // repeated with the source id only when that list is empty; every
                            // other source is served by the plugin manager.
                            sdkRepository.getCharts().ifEmpty { sdkRepository.getCharts(source) }
                        } else {
                            pluginManager.getDiscoverCharts(source)
                        }
                    } else {
                        _discoverState.value.charts
                    }
                } to async {
                    if (source.equals("wy", true)) {
                        sdkRepository.getPlaylists(tag, source)
                    } else {
                        pluginManager.getDiscoverPlaylists(source, tag)
                    }
                }).let { it.first.await() to it.second.await() }
            }

            _discoverState.value = _discoverState.value.copy(
                charts = charts,
                playlists = playlists,
                isLoading = false
            )
        }
    }

    /**
     * Shows the chosen playlist at once with an empty track list and the loading flag set, then
     * fills in the tracks.
     */
    fun openPlaylistDetail(playlist: PlaylistSummary) {
        viewModelScope.launch {
            _discoverState.value = _discoverState.value.copy(
                openedPlaylist = playlist,
                openedPlaylistSongs = emptyList(),
                isLoadingDetail = true
            )
            // The wy path returns a pair whose first part may be null, in which case the summary
            // passed in is kept below. Plugin sources always pair the tracks with the original
            // summary.
            val songs = if (playlist.source.equals("wy", true)) {
                sdkRepository.getPlaylistSongs(playlist.id)
            } else {
                playlist to pluginManager.getDiscoverCollectionTracks(playlist)
            }
            _discoverState.value = _discoverState.value.copy(
                openedPlaylist = songs.first ?: playlist,
                openedPlaylistSongs = songs.second,
                isLoadingDetail = false
            )
        }
    }

    fun closePlaylistDetail() {
        _discoverState.value = _discoverState.value.copy(
            openedPlaylist = null,
            openedPlaylistSongs = emptyList()
        )
    }

    // ==================== Search Operations ====================

    private fun loadHotWords() {
        // Loaded once at construction, with no retry on this path.
        viewModelScope.launch {
            val words = sdkRepository.getHotSearchWords()
            _searchState.value = _searchState.value.copy(hotWords = words)
        }
    }

    fun updateSearchKeyword(kw: String) {
        _searchState.value = _searchState.value.copy(keyword = kw)
    }

    /**
     * Changing the source re-runs the search whenever the stored keyword is not blank, so results
     * follow the chosen source.
     */
    fun selectSearchSource(source: String) {
        _searchState.value = _searchState.value.copy(selectedSource = source)
        // Auto-search if keyword exists
        if (_searchState.value.keyword.isNotBlank()) {
            performSearch(_searchState.value.keyword)
        }
    }

    /**
     * The keyword is trimmed, and blank input returns without touching state. The source is read
     * before launching, so a later source change starts its own search instead of altering this
     * one.
     */
    fun performSearch(keyword: String = _searchState.value.keyword) {
        val q = keyword.trim()
        if (q.isEmpty()) return
        val src = _searchState.value.selectedSource
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _searchState.value = _searchState.value.copy(
                keyword = q,
                isSearching = true,
                hasSearched = true
            )
            // all searches wy, kw and kg in parallel. A platform that throws contributes an empty
            // list, and the results are concatenated in that fixed order without removing
            // duplicates; for example, if kw fails the list holds wy results followed by kg
            // results.
            val results = if (src == "all") {
                coroutineScope {
                    val deferredSearches = listOf("wy", "kw", "kg").map { platform ->
                        async {
                            try {
                                sdkRepository.search(q, platform)
                            } catch (_: Exception) {
                                emptyList<SongItem>()
                            }
                        }
                    }
                    deferredSearches.awaitAll().flatten()
                }
            } else {
                // For the three SDK platforms, the plugin search, capped at 30 items, is used only
                // when the SDK returns nothing; any other source goes straight to the plugins.
                val supported = setOf("wy", "kw", "kg")
                if (src.lowercase() in supported) {
                    val official = sdkRepository.search(q, src)
                    if (official.isNotEmpty()) official else pluginManager.searchBySource(q, src, 30)
                } else {
                    pluginManager.searchBySource(q, src, 30)
                }
            }
            _searchState.value = _searchState.value.copy(
                results = results,
                isSearching = false
            )
        }
    }

    // ==================== Playback & Favorite Operations ====================

    fun playSong(song: SongItem, playlist: List<SongItem>) {
        playerController.playSong(song, playlist)
    }

    /**
     * Reads the current favorite status on the IO dispatcher and flips it. favorites and
     * favoriteKeys update through the DAO flow, not from here.
     */
    fun toggleFavorite(song: SongItem) {
        viewModelScope.launch(Dispatchers.IO) {
            val isFav = favoriteDao.isFavorite(song.uniqueKey)
            if (!isFav) {
                favoriteDao.insert(FavoriteSongEntity.fromSong(song))
                showToast("已加入我喜欢：${song.name}")
            } else {
                favoriteDao.delete(song.uniqueKey)
                showToast("已取消喜欢：${song.name}")
            }
        }
    }

    /**
     * Blank names are ignored. The id is pl_ plus the first 8 characters of a random UUID string,
     * which is its first hex group. The cover stays empty until addSongToLocalPlaylist fills it.
     */
    fun createLocalPlaylist(name: String) {
        val finalName = name.trim()
        if (finalName.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            val id = "pl_" + UUID.randomUUID().toString().take(8)
            localPlaylistDao.upsertPlaylist(
                LocalPlaylistEntity(
                    id = id,
                    name = finalName,
                    coverImg = "",
                    createdAt = System.currentTimeMillis()
                )
            )
            showToast("已创建歌单：$finalName")
        }
    }

    /**
     * Song rows are removed before the playlist row, so none remain for the deleted id. If this
     * playlist is open, the open view is closed.
     */
    fun deleteLocalPlaylist(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            localPlaylistDao.clearPlaylistSongs(id)
            localPlaylistDao.deletePlaylist(id)
            if (_openedLocalPlaylist.value?.id == id) {
                _openedLocalPlaylist.value = null
            }
            showToast("已删除歌单")
        }
    }

    /**
     * The header is set synchronously, while songs are read once on the IO dispatcher, so songs
     * added later do not show until the playlist is reopened.
     */
    fun openLocalPlaylist(playlist: LocalPlaylistEntity) {
        _openedLocalPlaylist.value = playlist
        viewModelScope.launch(Dispatchers.IO) {
            val songs = localPlaylistDao.getSongs(playlist.id).map { it.toSongItem() }
            _openedLocalPlaylistSongs.value = songs
        }
    }

    fun closeLocalPlaylist() {
        _openedLocalPlaylist.value = null
        _openedLocalPlaylistSongs.value = emptyList()
    }

    fun requestAddToPlaylist(song: SongItem) {
        _songPendingAddToPlaylist.value = song
    }

    fun dismissAddToPlaylist() {
        _songPendingAddToPlaylist.value = null
    }

    /**
     * Adds the song row first. When the playlist has no cover and the song has an image, that
     * image becomes the cover; this check uses the entity passed in. The picker is closed only
     * after the writes finish.
     */
    fun addSongToLocalPlaylist(playlist: LocalPlaylistEntity, song: SongItem) {
        viewModelScope.launch(Dispatchers.IO) {
            localPlaylistDao.addSong(LocalPlaylistSongEntity.fromSong(playlistId = playlist.id, song = song))
            if (playlist.coverImg.isBlank() && song.img.isNotBlank()) {
                localPlaylistDao.upsertPlaylist(playlist.copy(coverImg = song.img))
            }
            _songPendingAddToPlaylist.value = null
            showToast("已添加到歌单「${playlist.name}」")
        }
    }

    fun clearRecentPlays() {
        viewModelScope.launch(Dispatchers.IO) {
            recentPlayDao.clearAll()
            showToast("已清空最近播放")
        }
    }

    // ==================== Music Market Operations ====================

    fun selectMarketCategory(category: String) {
        _marketState.value = _marketState.value.copy(selectedCategory = category)
    }

    /**
     * 同步在线音源目录；失败时保留当前目录。
     */
    fun refreshMarketCatalog(silent: Boolean = false) {
        // Skip if a refresh is already running.
        if (_marketState.value.isRefreshing) return
        
        // Returns early if a refresh is already marked as running, so overlapping syncs do not
        // both write the list.
        viewModelScope.launch {
            _marketState.value = _marketState.value.copy(isRefreshing = true, error = null)
            // Success replaces the list and marks it as live. Failure keeps whatever items are
            // already shown. In silent mode neither a toast nor error text is produced, so a
            // background sync fails quietly.
            val result = pluginManager.marketRepository.fetchLiveCatalog()
            result.onSuccess { items ->
                _marketState.value = _marketState.value.copy(
                    items = items,
                    isRefreshing = false,
                    isSyncedLive = true,
                    error = null
                )
                if (!silent) {
                    showToast("音源目录已更新（共 ${items.size} 个插件）")
                }
            }.onFailure { e ->
                _marketState.value = _marketState.value.copy(
                    isRefreshing = false,
                    error = if (silent) null else "同步失败：${e.message}，当前显示内置目录"
                )
                if (!silent) {
                    showToast("目录同步失败，已保留内置目录")
                }
            }
        }
    }

    /**
     * 下载并安装市场中的音源插件。
     */
    fun installMarketPlugin(item: MarketPluginItem) {
        // installingIds blocks a second concurrent install of the same id. The id is added before
        // the install and removed after it, on success or failure, before the result toast.
        if (_marketState.value.installingIds.contains(item.id)) return
        viewModelScope.launch {
            _marketState.value = _marketState.value.copy(
                installingIds = _marketState.value.installingIds + item.id
            )
            showToast("正在安装「${item.name} v${item.version}」...")
            val result = pluginManager.installFromMarket(item)
            _marketState.value = _marketState.value.copy(
                installingIds = _marketState.value.installingIds - item.id
            )
            result.onSuccess { record ->
                showToast("已安装并启用：${record.name} v${record.version}")
            }.onFailure { e ->
                showToast("安装「${item.name}」失败：${e.message}")
            }
        }
    }

    /**
     * 一键安装或修复当前分类（"全部"或具体分类）下的所有音源。
     * 
     * - 未安装的音源会被下载安装
     * - 已安装但加载失败的插件会被重新下载覆盖修复
     */
    fun installCategoryBundle(category: String) {
        // Only the catch-all label selects every item; any other label filters by exact category
        // match. effectiveLabel ends up as the same text in both branches.
        val itemsToProcess = if (category == "全部") {
            _marketState.value.items
        } else {
            _marketState.value.items.filter { it.category == category }
        }
        val effectiveLabel = if (category == "全部") "全部" else category
        
        if (itemsToProcess.isEmpty()) {
            showToast("「$effectiveLabel」暂无可安装的音源")
            return
        }
        
        viewModelScope.launch {
            // 跳过已安装且正常运行的插件
            val currentPlugins = plugins.value.associateBy { it.id }
            val currentPluginsByName = plugins.value.associateBy { it.name }
            val errors = pluginErrors.value
            val toInstall = itemsToProcess.filter { item ->
                val existing = currentPlugins[item.id] ?: currentPluginsByName[item.name]
                val hasError = existing?.let { errors[item.id] != null || errors[it.id] != null } ?: false
                // 未安装，或者已安装但加载失败，都需要一键修复
                existing == null || hasError
            }
            
            if (toInstall.isEmpty()) {
                showToast("「$effectiveLabel」音源已全部正常安装")
                return@launch
            }
            
            showToast("正在一键安装/修复「$effectiveLabel」共 ${toInstall.size} 个音源...")
                    
            var successCount = 0
            // Installs run one after another, not in parallel, with the same installingIds
            // bookkeeping as a single install. The final toast compares successes with
            // toInstall.size.
            toInstall.forEach { item ->
                if (_marketState.value.installingIds.contains(item.id)) return@forEach
                _marketState.value = _marketState.value.copy(
                    installingIds = _marketState.value.installingIds + item.id
                )
                val result = pluginManager.installFromMarket(item)
                if (result.isSuccess) {
                    successCount++
                }
                _marketState.value = _marketState.value.copy(
                    installingIds = _marketState.value.installingIds - item.id
                )
            }
            
            showToast("「$effectiveLabel」安装完成：成功 $successCount / ${toInstall.size}")
        }
    }

    /**
     * 一键更新已安装的音源：版本与目录不一致或加载失败的插件会被重新安装。
     * 默认处理全部分类。
     */
    fun updateCategoryPlugins(category: String = "全部") {
        // Unlike installCategoryBundle, an empty item list returns without a toast, and only
        // plugins that are already installed are considered.
        val itemsToProcess = if (category == "全部") {
            _marketState.value.items
        } else {
            _marketState.value.items.filter { it.category == category }
        }
        val effectiveLabel = if (category == "全部") "全部" else category
        if (itemsToProcess.isEmpty()) return

        viewModelScope.launch {
            val installedPlugins = plugins.value.associateBy { it.id }
            val installedPluginsByName = plugins.value.associateBy { it.name }
            val errors = pluginErrors.value

            // A target needs an existing match plus either a recorded error or non-blank versions
            // that differ. Example: installed 1.0.0 against catalog 1.1.0 is upgraded; a blank
            // version on either side is upgraded only when an error is recorded; missing plugins
            // are never installed here.
            val upgradeTargets = itemsToProcess.filter { item ->
                val existing = installedPlugins[item.id] ?: installedPluginsByName[item.name]
                val hasError = existing?.let { errors[item.id] != null || errors[it.id] != null } ?: false
                val needUpgrade = existing != null && (
                    hasError || existing.version.isNotBlank() && item.version.isNotBlank() &&
                        existing.version != item.version
                )
                needUpgrade
            }

            if (upgradeTargets.isEmpty()) {
                showToast("「$effectiveLabel」已安装音源均已是最新版本")
                return@launch
            }

            showToast("正在一键更新「$effectiveLabel」${upgradeTargets.size} 个音源...")
            var successCount = 0
            // Same sequential install loop and installingIds bookkeeping as the bundle install.
            upgradeTargets.forEach { item ->
                if (_marketState.value.installingIds.contains(item.id)) return@forEach
                _marketState.value = _marketState.value.copy(
                    installingIds = _marketState.value.installingIds + item.id
                )
                val result = pluginManager.installFromMarket(item)
                if (result.isSuccess) successCount++
                _marketState.value = _marketState.value.copy(
                    installingIds = _marketState.value.installingIds - item.id
                )
            }
            showToast("「$effectiveLabel」一键更新完成：成功 $successCount / ${upgradeTargets.size}")
        }
    }

    /**
     * On success the toast shows the imported record's name and its format in upper case.
     */
    fun importPluginFromUrl(url: String) {
        viewModelScope.launch {
            showToast("正在下载并解析插件...")
            val result = pluginManager.importFromUrl(url)
            result.onSuccess { record ->
                showToast("已导入插件：${record.name} (${record.format.uppercase()})")
            }.onFailure {
                showToast("导入失败：${it.message}")
            }
        }
    }

    fun importSampleDemoPlugin() {
        viewModelScope.launch {
            // Embedded self-test plugin source. Its musicUrl hashes a string with the sandbox md5
            // helper, logs part of the hash and then always throws, so it exercises the sandbox
            // bridge but never yields a playable URL. trimIndent removes the shared indentation
            // before import.
            val sampleCode = """
            /**
             * @name 爱听音乐沙箱自检示例插件
             * @version 1.0.0
             * @author DemoAuthor
             * @description 用于验证 TV 端 JS 沙箱、网络桥接与加密工具是否正常工作（不包含第三方版权音源）
             */
            const pluginInfo = {
              name: '爱听音乐沙箱自检示例插件',
              version: '1.0.0',
              author: 'DemoAuthor',
              description: '用于验证 TV 端 JS 沙箱与网络桥接（合规演示模板，请通过手机扫码导入你自己的合规音源插件）'
            };
            const sources = {
              wy: { name: '网易云音乐 (演示)', qualitys: ['128k', '320k'] },
              kw: { name: '酷我音乐 (演示)', qualitys: ['128k', '320k'] }
            };
            async function musicUrl(source, musicInfo, quality) {
              const hash = ixbefen.utils.crypto.md5((musicInfo.name || '') + ':' + quality);
              console.log('[自检插件] 沙箱正常, source=' + source + ', md5=' + hash.slice(0, 8));
              throw new Error('这是沙箱自检演示模板（不含版权音源）。请扫描右侧二维码上传或导入您自己的合规 Ceru/LX 音源插件！');
            }
            module.exports = { pluginInfo, sources, musicUrl };
            """.trimIndent()

            // Imported from source text rather than a URL; the success toast uses the name the
            // manager parsed into the record.
            val result = pluginManager.importFromCode(sampleCode, fallbackName = "demo-self-test.js")
            result.onSuccess { record ->
                showToast("已安装演示自检插件：${record.name}")
            }.onFailure {
                showToast("加载失败：${it.message}")
            }
        }
    }

    /**
     * The toast follows the call without checking any result.
     */
    fun activatePlugin(pluginId: String) {
        viewModelScope.launch {
            pluginManager.setActivePlugin(pluginId)
            showToast("已切换当前生效插件")
        }
    }

    fun testPlugin(plugin: PluginRecord) {
        viewModelScope.launch {
            showToast("正在测试「${plugin.name}」...")
            val result = pluginManager.testPlugin(plugin)
            result.onSuccess { msg ->
                showToast(msg)
            }.onFailure { e ->
                showToast("测试结果：${e.message}")
            }
        }
    }

    /**
     * Both outcomes are reported, with the failure message taken from the Result's exception.
     */
    fun reloadPlugin(plugin: PluginRecord) {
        viewModelScope.launch {
            showToast("正在重新加载「${plugin.name}」...")
            val result = pluginManager.reloadPlugin(plugin)
            result.onSuccess {
                showToast("「${plugin.name}」重载成功")
            }.onFailure { e ->
                showToast("重载失败：${e.message}")
            }
        }
    }

    /**
     * The toast follows the call without checking any result.
     */
    fun deletePlugin(pluginId: String) {
        viewModelScope.launch {
            pluginManager.deletePlugin(pluginId)
            showToast("已删除插件")
        }
    }

    /**
     * Builds the ViewModel from the application's shared services and database DAOs. modelClass is
     * never checked, so this factory must only be asked for MainViewModel; any other requested
     * type would fail where the cast result is used.
     */
    class Factory(private val app: IxbeFenTvApp) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return MainViewModel(
                sdkRepository = app.sdkRepository,
                pluginManager = app.pluginManager,
                playerController = app.playerController,
                lanServer = app.lanServer,
                favoriteDao = app.database.favoriteDao(),
                recentPlayDao = app.database.recentPlayDao(),
                localPlaylistDao = app.database.localPlaylistDao(),
                settingsRepository = app.settingsRepository,
                updateManager = app.updateManager
            ) as T
        }
    }
}
