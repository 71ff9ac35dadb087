/*
 * Turns a song choice into playback. playSong, playFromQueue, next, previous and the end-of-song
 * handler all funnel into load, which resolves a stream in a coroutine and hands it to start.
 * reload does the same for a quality or source change but keeps the position. The ExoPlayer
 * listener and a 250 ms polling loop write into the single _state flow, so position, duration,
 * lyric line and errors are all read from one place. loadJob is the shared handle that lets a
 * newer load or reload cancel an older one before it reaches start.
 */
package com.ixbefen.tv.player

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.ixbefen.tv.data.AppSettingsRepository
import com.ixbefen.tv.data.db.RecentPlayDao
import com.ixbefen.tv.data.db.RecentPlayEntity
import com.ixbefen.tv.data.model.PlayMode
import com.ixbefen.tv.data.model.ResolvedAudioStream
import com.ixbefen.tv.data.model.SongItem
import com.ixbefen.tv.plugin.PluginManager
import com.ixbefen.tv.sdk.LyricParser
import com.ixbefen.tv.sdk.MusicSdkRepository
import com.ixbefen.tv.sdk.findBestMatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import kotlin.math.roundToInt

/**
 * Owns the ExoPlayer and the play queue: resolves each song through the plugins (falling back to the
 * same song on another source when that setting is on), records it in the recent plays, loads its
 * lyrics and follows playback in [state]. Every call comes from the main thread.
 */
class PlayerController(
    private val appContext: Context,
    private val httpClient: OkHttpClient,
    private val pluginManager: PluginManager,
    private val sdkRepository: MusicSdkRepository,
    private val recentPlayDao: RecentPlayDao,
    private val settingsRepository: AppSettingsRepository,
) {
    /**
     * SupervisorJob keeps one failed child, such as a lyric fetch, from cancelling the polling
     * loop or later loads. Main.immediate runs launched work at once when already on the main
     * thread, so the player is only touched there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Starts with the preferred quality so the UI has a value before any stream is resolved; start
     * later replaces it with the quality the stream actually came in.
     */
    private val _state = MutableStateFlow(PlaybackUiState(activeQuality = settingsRepository.state.value.preferredQuality))
    val state: StateFlow<PlaybackUiState> = _state.asStateFlow()

    val exoPlayer: ExoPlayer = ExoPlayer.Builder(appContext).build()
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * The resolution coroutine of the latest load or reload. Each of them cancels it first, so a
     * slow resolution for an earlier song is cancelled before it can reach start.
     */
    private var loadJob: Job? = null

    init {
        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _state.update { it.copy(isPlaying = isPlaying) }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    // READY is the first point where the duration is known. coerceAtLeast(0) turns
                    // an unset (negative) duration into 0, which the mini bar reads as no
                    // progress.
                    _state.update { it.copy(isLoading = false, durationMs = exoPlayer.duration.coerceAtLeast(0L)) }
                }
                // onSongEnded chooses between repeating the song and advancing.
                if (playbackState == Player.STATE_ENDED) onSongEnded()
            }

            // After an error the player drops to idle, so the next togglePlayPause goes through
            // load again.
            override fun onPlayerError(error: PlaybackException) {
                _state.update { it.copy(isLoading = false, isPlaying = false, errorMessage = "播放失败：${error.errorCodeName}") }
            }
        })
        scope.launch {
            while (isActive) {
                // Polls four times a second for as long as the scope lives. Idle is skipped:
                // before the first start, after stop and after an error there is no position worth
                // writing.
                if (exoPlayer.playbackState != Player.STATE_IDLE) followPosition()
                delay(250)
            }
        }
        // The media session (next/previous from remotes and the system) lives in this service.
        appContext.startService(Intent(appContext, AudioPlaybackService::class.java))
    }

    fun playSong(song: SongItem, queue: List<SongItem>) {
        val list = queue.ifEmpty { listOf(song) }
        // Matches by uniqueKey rather than equality, so a copy of the same song from another list
        // still finds its slot.
        val index = list.indexOfFirst { it.uniqueKey == song.uniqueKey }.takeIf { it >= 0 }
        // A song missing from the queue is appended, and currentIndex becomes the old size, which
        // is its new index: a 3-song queue becomes 4 with currentIndex 3. An empty queue becomes
        // just [song] at index 0.
        _state.update {
            it.copy(queue = if (index == null) list + song else list, currentIndex = index ?: list.size)
        }
        load(song)
    }

    fun playFromQueue(index: Int) {
        // An index outside the queue is ignored without touching the player.
        val song = _state.value.queue.getOrNull(index) ?: return
        _state.update { it.copy(currentIndex = index) }
        load(song)
    }

    fun togglePlayPause() {
        when {
            exoPlayer.isPlaying -> exoPlayer.pause()
            // A player that has ended is moved back to the start before play, so the song replays
            // from the beginning.
            exoPlayer.playbackState == Player.STATE_ENDED -> { exoPlayer.seekTo(0); exoPlayer.play() }
            // Idle means nothing is prepared (a failed load or a stopped player), so the current
            // song is resolved again rather than played.
            exoPlayer.playbackState == Player.STATE_IDLE -> _state.value.currentSong?.let { load(it) }
            else -> exoPlayer.play()
        }
    }

    fun next() = step(1)

    fun previous() = step(-1)

    fun seekBy(deltaMs: Long) {
        // Nothing is prepared while idle, so there is nothing to seek.
        if (exoPlayer.playbackState == Player.STATE_IDLE) return
        // An unknown or zero duration leaves only the lower bound, so from 5000 ms a delta of
        // -10000 seeks to 0.
        val duration = exoPlayer.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
        exoPlayer.seekTo((exoPlayer.currentPosition + deltaMs).coerceIn(0L, duration))
        // Pushes the new position at once instead of waiting up to 250 ms for the polling loop.
        followPosition()
    }

    fun cyclePlayMode() {
        // Moves to the next declared PlayMode and wraps from the last back to the first.
        _state.update { it.copy(playMode = PlayMode.entries[(it.playMode.ordinal + 1) % PlayMode.entries.size]) }
    }

    fun switchQuality(quality: String) {
        val song = _state.value.currentSong ?: return
        // Keeps the active source (reload's default) and asks the plugins for the same song at the
        // new quality.
        reload(song) { pluginManager.resolveMusicStream(song, quality) }
    }

    fun switchSource(sourceId: String) {
        val song = _state.value.currentSong ?: return
        _state.update { it.copy(statusMessage = "正在换源：$sourceId") }
        // Uses the quality now playing, not the preferred one, so a source switch keeps the
        // quality last chosen.
        reload(song, sourceId) { pluginManager.resolveMusicStreamFromSource(song, sourceId, _state.value.activeQuality) }
    }

    fun setVolumeProgress(percent: Int) {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        // The maximum is floored at 1 so the scale is never zero. With a maximum of 15, 50 percent
        // gives 7.5, which rounds to index 8. Flags 0 change the volume without the system volume
        // UI.
        val index = (percent.coerceIn(0, 100) * max / 100f).roundToInt()
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0)
    }

    /**
     * Goes through the percent that the device index maps to. With a maximum of 15, index 8 reads
     * as 53 percent; a delta of 2 gives 55, which maps to 8.25 and rounds back to 8. A step must
     * therefore cover more than one device step to move the volume.
     */
    fun adjustVolume(deltaPercent: Int) = setVolumeProgress(getVolumeLevelPercent() + deltaPercent)

    fun getVolumeLevelPercent(): Int {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        // Example: index 8 of 15 gives 53.33, reported as 53.
        return (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / max).roundToInt().coerceIn(0, 100)
    }

    private fun step(direction: Int) {
        val s = _state.value
        if (s.queue.isEmpty()) return
        // Shuffle picks uniformly among every index except the current one and ignores direction,
        // so next and previous both jump. A one-song queue takes the wrap branch and replays the
        // same song.
        val index = if (s.playMode == PlayMode.SHUFFLE && s.queue.size > 1) {
            (s.queue.indices - s.currentIndex).random()
        } else {
            // floorMod keeps the result non-negative: in a 5-song queue, previous from index 0
            // gives 4 and next from 4 gives 0.
            Math.floorMod(s.currentIndex + direction, s.queue.size)
        }
        playFromQueue(index)
    }

    private fun onSongEnded() {
        // Single loop restarts in place without resolving again. Every other mode goes through
        // step, which wraps at the end of the queue.
        if (_state.value.playMode == PlayMode.SINGLE_LOOP) {
            exoPlayer.seekTo(0)
            exoPlayer.play()
        } else {
            next()
        }
    }

    /** Resolves and plays [song] from the start, then records it and loads its lyrics. */
    private fun load(song: SongItem) {
        // Cancelling first stops an older resolution from starting its stream over this one. stop
        // then leaves the player idle, so the polling loop pauses until start prepares the new
        // item.
        loadJob?.cancel()
        exoPlayer.stop()
        // Clears everything tied to the previous song at once, so the UI shows this song loading
        // with no leftover lyrics, position or error.
        _state.update {
            it.copy(
                currentSong = song, isLoading = true, positionMs = 0L, durationMs = 0L, activeSource = song.source,
                lyrics = emptyList(), activeLyricIndex = -1, statusMessage = "正在解析：${song.name}", errorMessage = null,
            )
        }
        loadJob = scope.launch {
            // Read when the coroutine runs, so a settings change applies from the next load on.
            val quality = settingsRepository.state.value.preferredQuality
            var playing = song
            var result = pluginManager.resolveMusicStream(song, quality)
            // Matching runs only after the original source has failed and the setting is on. The
            // three fixed sources are searched, and any exception from matching counts as no
            // match.
            if (result.isFailure && settingsRepository.state.value.autoCrossSourceMatch) {
                val match = runCatching { findBestMatch(setOf("wy", "kw", "kg"), song, sdkRepository) }.getOrNull()
                if (match != null) {
                    val matched = pluginManager.resolveMusicStream(match, quality)
                    // If the match fails to resolve too, the original failure is kept and
                    // reported.
                    if (matched.isSuccess) {
                        playing = match
                        result = matched
                    }
                }
            }
            // On failure the player stays idle from the stop above, so togglePlayPause will try
            // this song again.
            result.onSuccess { stream ->
                start(playing, stream, 0L)
                // An identity check: playing is only ever reassigned to the matched object, so
                // this is true exactly when the fallback was used.
                if (playing !== song) {
                    // Swaps the original queue entry (by uniqueKey) for the matched song, so next
                    // and previous come back to the source that worked. It also overwrites the
                    // status that start just set.
                    _state.update { s ->
                        s.copy(statusMessage = "已自动换源：${playing.sourceDisplayName()}",
                            queue = s.queue.map { if (it.uniqueKey == song.uniqueKey) playing else it })
                    }
                }
                // A child of loadJob on the IO dispatcher. A database failure is swallowed so it
                // cannot end playback.
                launch(Dispatchers.IO) { runCatching { recentPlayDao.upsert(RecentPlayEntity.fromSong(playing)) } }
                // Runs inside loadJob, so a later load cancels this song's lyric fetch.
                loadLyrics(playing)
            }.onFailure { e ->
                _state.update { it.copy(isLoading = false, statusMessage = null, errorMessage = e.message ?: "无法解析播放地址") }
            }
        }
    }

    /** Resolves the current song again (another quality or [source]) and carries on where it was. */
    private fun reload(song: SongItem, source: String = _state.value.activeSource, resolve: suspend () -> Result<ResolvedAudioStream>) {
        loadJob?.cancel()
        // The position is captured before resolving. The old stream keeps playing meanwhile, and
        // the new one starts at that spot. Unlike load, reload neither records a play nor fetches
        // lyrics, because the song is unchanged.
        val position = exoPlayer.currentPosition
        _state.update { it.copy(isLoading = true, errorMessage = null) }
        loadJob = scope.launch {
            // The default source argument was evaluated at the call, so switchQuality keeps
            // whichever source was active then.
            resolve().onSuccess { start(song, it, position, source) }
                .onFailure { e -> _state.update { it.copy(isLoading = false, errorMessage = e.message ?: "切换失败") } }
        }
    }

    private fun start(song: SongItem, stream: ResolvedAudioStream, positionMs: Long, source: String = song.source) {
        // The stream headers become default request properties, so every HTTP request this data
        // source opens for the stream carries them.
        val dataSource = OkHttpDataSource.Factory(httpClient).setDefaultRequestProperties(stream.headers)
        // The uniqueKey becomes the media id, and title, singer and album fill the metadata
        // exposed by the player.
        val item = MediaItem.Builder()
            .setUri(stream.url)
            .setMediaId(song.uniqueKey)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(song.name).setArtist(song.singer).setAlbumTitle(song.albumName).build())
            .build()
        // Replaces whatever was loaded and starts at positionMs: 0 from load, the captured
        // position from reload.
        exoPlayer.setMediaSource(DefaultMediaSourceFactory(dataSource).createMediaSource(item), positionMs)
        exoPlayer.prepare()
        exoPlayer.play()
        // A blank plugin name clears the status line; otherwise it reads as the plugin name, a dot
        // and the quality.
        _state.update {
            it.copy(
                currentSong = song, activeQuality = stream.quality, activeSource = source,
                statusMessage = stream.pluginName.takeIf { n -> n.isNotBlank() }?.let { n -> "$n · ${stream.quality}" },
            )
        }
    }

    private suspend fun loadLyrics(song: SongItem) {
        // Official lyrics come first. Both fetches run on IO, and any exception counts as no
        // lyric.
        val official = withContext(Dispatchers.IO) { runCatching { sdkRepository.getLyric(song) }.getOrNull() }
        // The plugin lyric is used only when the official text is missing or blank. The
        // translation still comes only from the official result.
        val raw = official?.rawLyric?.takeIf { it.isNotBlank() }
            ?: withContext(Dispatchers.IO) { runCatching { pluginManager.resolvePluginLyric(song) }.getOrNull() }
        val lines = LyricParser.parse(raw, official?.rawTranslation).lines
        // The song may have changed while lyrics were fetched, so lines for an older song are
        // dropped.
        if (_state.value.currentSong?.uniqueKey == song.uniqueKey) {
            _state.update { it.copy(lyrics = lines) }
            // Sets the active lyric line now rather than at the next poll.
            followPosition()
        }
    }

    private fun followPosition() {
        val position = exoPlayer.currentPosition
        // An unknown duration keeps the last known one. The active line is the last one whose time
        // has passed: with lines at 0, 5000 and 9000 ms and a position of 6000 it is 1. Before the
        // first line, or with no lyrics, it is -1.
        _state.update { s ->
            s.copy(
                positionMs = position,
                durationMs = exoPlayer.duration.takeIf { it > 0 } ?: s.durationMs,
                activeLyricIndex = s.lyrics.indexOfLast { it.timeMs <= position },
            )
        }
    }
}
