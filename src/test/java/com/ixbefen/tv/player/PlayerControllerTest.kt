/*
 * Drives PlayerController end to end under the Graal-backed Robolectric runner. OutsideServers
 * supplies the stub search, lyric and media endpoints, MusicSdkRepository searches them, and a
 * small cr-format plugin imported in setUp turns songs into media URLs on those servers. Player
 * and plugin work is observed through the shadowed main looper, so every wait goes through until,
 * which idles that looper in 10 ms steps until a condition holds or 15 s pass. Suspend calls run
 * on Dispatchers.IO through the local io, so the looper keeps turning while they wait.
 */
package com.ixbefen.tv.player

import android.app.Application
import android.os.Looper
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ixbefen.tv.data.AppSettingsRepository
import com.ixbefen.tv.data.db.CeruDatabase
import com.ixbefen.tv.data.model.PlayMode
import com.ixbefen.tv.data.model.SongItem
import com.ixbefen.tv.plugin.JsPluginRuntime
import com.ixbefen.tv.plugin.PluginManager
import com.ixbefen.tv.plugin.PluginMarketRepository
import com.ixbefen.tv.sdk.MusicSdkRepository
import com.ixbefen.tv.stubs.GraalRobolectricRunner
import com.ixbefen.tv.stubs.OutsideServers
import com.ixbefen.tv.stubs.ShadowJsWebView
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(GraalRobolectricRunner::class)
@Config(application = Application::class)
class PlayerControllerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Properties initialise in declaration order, so base is set before the plugin text below
     * embeds it.
     */
    private val base = OutsideServers.start()
    private val db = Room.inMemoryDatabaseBuilder(app, CeruDatabase::class.java).build()
    private val http = OkHttpClient()
    private val sdk = MusicSdkRepository(http)
    private val settings = AppSettingsRepository(app)
    /**
     * The manager shares the HTTP client and the in-memory plugin table with the rest of the test.
     */
    private val plugins = PluginManager(pluginDao = db.pluginDao(), runtime = JsPluginRuntime(app, http), httpClient = http, marketRepository = PluginMarketRepository(http))
    private lateinit var player: PlayerController

    // A cr-format plugin that plays the stub services' audio and refuses kg songs.
    private val plugin = """
        module.exports = { pluginInfo: { name: 'Stub Audio', version: '1.0.0' },
          sources: { wy: { name: 'WY', qualities: ['128k', '320k'] }, kw: { name: 'KW', qualities: ['128k', '320k'] } },
          musicUrl: async (source, info, quality) => {
            if (info.source === 'kg') throw new Error('no ' + info.source + ' ' + quality);
            return { url: '$base/media/' + source + '/' + info.songmid + '.wav' };
          } };
    """.trimIndent()

    @Before fun setUp() {
        // Clears MediaCodecUtil's cached decoder lists, so lookups cached by an earlier test in
        // the same JVM do not carry over to this player.
        MediaCodecUtil.clearDecoderInfoCache()
        player = PlayerController(app, http, plugins, sdk, db.recentPlayDao(), settings)
        // getOrThrow makes setup fail if the stub plugin is rejected, so no test runs without a
        // resolver.
        io { plugins.importFromCode(plugin).getOrThrow() }
    }

    @After fun tearDown() {
        // The player is released before the database is closed.
        player.exoPlayer.release()
        ShadowJsWebView.reset()
        db.close()
    }

    /** Runs [block] off the main thread while the main looper keeps turning. */
    private fun <T> io(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        // Unlike the shared top-level io, this version waits through until, so a hung call fails
        // after 15 s instead of spinning forever.
        until { job.isCompleted }
        return runBlocking { job.await() }
    }

    /**
     * The condition is checked before each idle, so a condition that already holds returns at
     * once. The timeout message includes the player state to show where playback stopped.
     */
    private fun until(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; state=${player.state.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    /**
     * Searches the stub services for the given source. The order of the results becomes the queue
     * order in the tests.
     */
    private fun songs(source: String) = io { sdk.search("周杰伦", source) }

    /**
     * A song counts as playing only if playback is running and the current song matches by
     * uniqueKey.
     */
    private fun playing(song: SongItem) = player.state.value.let { it.isPlaying && it.currentSong?.uniqueKey == song.uniqueKey }

    @Test fun playsASongWithLyricsAndRecordsIt() {
        val queue = songs("wy")
        player.playSong(queue[0], queue)
        until { playing(queue[0]) }
        // Waits until playback is past 1.2 s and a lyric line has become active.
        until { player.state.value.positionMs > 1200 && player.state.value.activeLyricIndex >= 0 }
        val s = player.state.value
        // Expects 320k, the higher of the plugin's two wy qualities, and a status message of the
        // form "plugin name · quality".
        assertEquals(listOf("320k", "wy", "Stub Audio · 320k"), listOf(s.activeQuality, s.activeSource, s.statusMessage))
        assertTrue(s.durationMs in 5_000..7_000)
        assertEquals("Sunny Day", s.lyrics.first().translation)
        // The active line must be the last one whose time is at or before the position. For
        // example, with lines at 0, 1000 and 2000 ms and a position of 1300, the index is 1.
        assertEquals(s.lyrics.indexOfLast { it.timeMs <= s.positionMs }, s.activeLyricIndex)
        // The recent-play row is written asynchronously, so the test polls the table instead of
        // reading it once.
        until { io { db.recentPlayDao().getRecent() }.map { it.uniqueKey } == listOf(queue[0].uniqueKey) }
    }

    @Test fun nextAndPreviousFollowThePlayMode() {
        val queue = songs("wy")
        player.playSong(queue[0], queue)
        until { playing(queue[0]) }
        // previous() from index 0 is expected to wrap to the last song in the queue, and next()
        // from there to wrap back to index 0.
        player.previous()
        until { playing(queue.last()) }
        player.next()
        until { playing(queue[0]) }
        player.playFromQueue(1)
        until { playing(queue[1]) }

        player.cyclePlayMode()
        assertEquals(PlayMode.SINGLE_LOOP, player.state.value.playMode)
        // Seeks to about 300 ms before the end. In SINGLE_LOOP the same song restarts, so the
        // position drops back into 1..1500 while the index stays 1.
        player.seekBy(player.state.value.durationMs - 300)
        until { player.state.value.positionMs in 1..1500 }
        assertEquals(1, player.state.value.currentIndex)

        // Cycles to the next mode. The test only requires that next() now leaves index 1.
        player.cyclePlayMode()
        player.next()
        until { player.state.value.isPlaying && player.state.value.currentIndex != 1 }
        assertNotEquals(1, player.state.value.currentIndex)
    }

    @Test fun qualityAndSourceSwitchResolveAgain() {
        val wy = songs("wy")[0]
        player.playSong(wy, listOf(wy))
        until { playing(wy) }
        player.switchQuality("128k")
        until { player.state.value.activeQuality == "128k" && player.state.value.isPlaying }
        // The source switch keeps the 128k quality chosen above, so the status still ends in "·
        // 128k" while the URI moves under /media/kw/ with the same songmid.
        player.switchSource("kw")
        until { player.state.value.activeSource == "kw" && player.state.value.statusMessage == "Stub Audio · 128k" }
        assertTrue(player.exoPlayer.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/media/kw/${wy.songmid}.wav"))
    }

    /**
     * The plugin throws "no kg <quality>" for kg songs. With auto matching off, that text must
     * reach errorMessage. With it on, the player must play a song with the same name and singer
     * from another source.
     */
    @Test fun anUnresolvableSongFailsOrIsMatchedOnAnotherSource() {
        val kg = songs("kg").first { it.name == "晴天" }
        settings.setAutoCrossSourceMatch(false)
        player.playSong(kg, listOf(kg))
        until { player.state.value.errorMessage != null }
        assertTrue(player.state.value.errorMessage!!, player.state.value.errorMessage!!.contains("no kg"))

        settings.setAutoCrossSourceMatch(true)
        player.playSong(kg, listOf(kg))
        until { player.state.value.isPlaying }
        val now = player.state.value.currentSong!!
        assertEquals(listOf("晴天", "周杰伦"), listOf(now.name, now.singer))
        assertNotEquals("kg", now.source)
    }

    @Test fun volumeStaysWithinRange() {
        // 150 is clamped to 100. A step of -40 then lands near 60, and the 55..65 range allows for
        // rounding in the level conversion.
        player.setVolumeProgress(150)
        assertEquals(100, player.getVolumeLevelPercent())
        player.adjustVolume(-40)
        assertTrue(player.getVolumeLevelPercent() in 55..65)
        // -5 is clamped to 0, and a further decrease must stay at 0.
        player.setVolumeProgress(-5)
        player.adjustVolume(-5)
        assertEquals(0, player.getVolumeLevelPercent())
    }
}
