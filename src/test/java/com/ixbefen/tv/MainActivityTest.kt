package com.ixbefen.tv

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.test.core.app.ApplicationProvider
import com.ixbefen.tv.data.AppSettingsRepository
import com.ixbefen.tv.data.VisualMode
import com.ixbefen.tv.data.db.CeruDatabase
import com.ixbefen.tv.data.db.RecentPlayEntity
import com.ixbefen.tv.player.AudioPlaybackService
import com.ixbefen.tv.stubs.GraalRobolectricRunner
import com.ixbefen.tv.stubs.OutsideServers
import com.ixbefen.tv.stubs.ShadowJsWebView
import com.ixbefen.tv.stubs.UpdateFeedStub
import com.ixbefen.tv.voice.VoiceCommandBus
import com.ixbefen.tv.voice.VoiceSearchActivity
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as it starts: IxbeFenTvApp, MainActivity and its screens against the outside-servers stub. */
@RunWith(GraalRobolectricRunner::class)
// A TV-sized window (at 540dp height a text field in a dialog keeps Robolectric from ever idling).
@Config(qualifiers = "w1280dp-h720dp")
class MainActivityTest {
    private val app: IxbeFenTvApp = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<MainActivity>()

    // The stub servers and the motionless visual mode are set before the activity starts.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                OutsideServers.start()
                // no update on offer, so the launch check opens no dialog over the screens
                val releases = UpdateFeedStub.releases.toList()
                UpdateFeedStub.releases.clear()
                MediaCodecUtil.clearDecoderInfoCache()
                app.settingsRepository.setVisualMode(VisualMode.PERFORMANCE)
                try {
                    base.evaluate()
                } finally {
                    UpdateFeedStub.releases.addAll(releases)
                    // the database is a process-wide singleton: close it so the next test's app opens its own
                    app.database.close()
                    CeruDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
                    app.lanServer.stop()
                    app.playerController.exoPlayer.release()
                    ShadowJsWebView.reset()
                }
            }
        }
    }.around(compose)

    @Test fun discoverShowsTheWyChartsAndOpensOne() {
        val chart = io { app.sdkRepository.getCharts() }.first()
        val songs = io { app.sdkRepository.getPlaylistSongs(chart.id) }.second
        click(hasText(chart.name))
        until { exists(hasText("播放全部 (${songs.size})")) && exists(hasText(songs.first().name)) }
    }

    @Test fun aSearchPlaysTheClickedSongInTheMiniAndFullPlayerWithLyrics() {
        install("ceru.netease")
        click(hasText("搜索"))
        compose.onNode(hasSetTextAction()).performTextInput("晴天")
        compose.onNode(hasSetTextAction()).performImeAction()
        val row = hasText("周杰伦") and hasClickAction() and hasAnyAncestor(hasScrollAction())
        click(row)
        until { app.playerController.state.value.isPlaying }
        assertEquals("wy", app.playerController.state.value.currentSong?.source)
        click(hasText("周杰伦") and hasClickAction() and !hasAnyAncestor(hasScrollAction()))
        // the lyric line and, with translations on by default, its translation
        until { exists(hasText("晴天，第一段")) && exists(hasText("Sunny Day, verse one")) }
    }

    @Test fun aFavouriteAndASongAddedToANewPlaylistShowInTheLibrary() {
        click(hasText("我的音乐"))
        click(hasText("自建歌单 (0)"))
        click(hasText("新建歌单"))
        compose.onNode(hasSetTextAction()).performTextReplacement("客厅")
        click(hasText("创建"))
        until { exists(hasText("客厅")) }
        val chart = io { app.sdkRepository.getCharts() }.first()
        val song = io { app.sdkRepository.getPlaylistSongs(chart.id) }.second.first()
        click(hasText("发现"))
        click(hasText(chart.name))
        click(hasContentDescription("喜欢"))
        click(hasContentDescription("加入歌单"))
        click(hasText("客厅"))
        click(hasText("我的音乐"))
        click(hasText("我喜欢 (1)"))
        until { exists(hasText(song.name) and hasClickAction()) }
        click(hasText("自建歌单 (1)"))
        click(hasText("客厅"))
        until { exists(hasText("自建歌单 · 共 1 首")) && exists(hasText(song.name) and hasClickAction()) }
    }

    @Test fun thePluginCenterInstallsAMarketPlugin() {
        click(hasText("插件中心 (0)"))
        until { exists(hasText("酷我音乐 v2.0.8")) }
        // the first row holds QQ音乐 and 酷我音乐, in catalogue order
        compose.onAllNodes(hasText("安装"))[1].performClick()
        until { app.pluginManager.plugins.value.any { it.name == "酷我音乐" } }
        click(hasText("已安装 (1)"))
        until { exists(hasText("当前生效")) }
    }

    @Test fun aSettingsToggleIsStored() {
        click(hasText("设置"))
        scrollTo(hasText("跨源自动换源")).performClick()
        until { !app.settingsRepository.state.value.autoCrossSourceMatch }
        assertFalse(AppSettingsRepository(app).state.value.autoCrossSourceMatch)
    }

    @Test fun aVoiceSearchIntentPlaysAndAControlBroadcastPauses() {
        install("ceru.netease")
        Robolectric.buildActivity(VoiceSearchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("ixbefen://search?q=稻香&source=wy&autoPlay=true"))).create()
        until { app.playerController.state.value.run { isPlaying && currentSong?.name == "稻香" } }
        app.sendBroadcast(Intent(VoiceCommandBus.ACTION_BROADCAST_CONTROL).setPackage(app.packageName).putExtra("action", "pause"))
        until { !app.playerController.state.value.isPlaying }
    }

    @Test fun theMediaSessionsNextReachesThePlayer() {
        install("ceru.netease")
        val songs = io { app.sdkRepository.getPlaylistSongs(app.sdkRepository.getCharts().first().id) }.second
        app.playerController.playSong(songs[0], songs)
        assertEquals(AudioPlaybackService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        val service = Robolectric.buildService(AudioPlaybackService::class.java).create()
        val next = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)
        service.get().onStartCommand(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, next), 0, 1)
        until { app.playerController.state.value.currentSong == songs[1] }
        service.destroy()
    }

    @Test fun aLaunchResumesTheLatestRecentPlayOnlyWithTheSettingOn() {
        install("ceru.netease")
        val songs = io { app.sdkRepository.getPlaylistSongs(app.sdkRepository.getCharts().first().id) }.second.take(3)
        // recorded as the player records them, the last one played latest
        io { songs.forEachIndexed { i, s -> app.database.recentPlayDao().upsert(RecentPlayEntity.fromSong(s).copy(playedAt = i + 1L)) } }
        val off = Robolectric.buildActivity(MainActivity::class.java).setup()
        // past the 1100 ms the resume waits
        val waited = System.currentTimeMillis() + 2_000
        until { System.currentTimeMillis() > waited }
        assertEquals(null, app.playerController.state.value.currentSong)
        app.settingsRepository.setAutoResumeOnLaunch(true)
        val on = Robolectric.buildActivity(MainActivity::class.java).setup()
        until { exists(hasText("已自动续播：${songs[2].name}")) }
        until { app.playerController.state.value.isPlaying }
        assertEquals(songs[2].uniqueKey, app.playerController.state.value.currentSong?.uniqueKey)
        assertEquals(songs.reversed().map { it.uniqueKey }, app.playerController.state.value.queue.map { it.uniqueKey })
        listOf(off, on).forEach { it.pause().stop().destroy() }
    }

    @Test fun thePhonesPlayAndPauseLeaveThePlayerPlayingAndPaused() {
        install("ceru.netease")
        val songs = io { app.sdkRepository.getPlaylistSongs(app.sdkRepository.getCharts().first().id) }.second
        app.playerController.playSong(songs[0], songs)
        until { app.playerController.state.value.isPlaying }
        // each volume command shows its toast after the commands before it are handled
        remote("""{"action":"play"}""", """{"action":"volume","value":40}""")
        until { exists(hasText("手机同步遥控：音量调至 40%")) }
        until { app.playerController.state.value.isPlaying }
        remote("""{"action":"pause"}""", """{"action":"pause"}""", """{"action":"volume","value":50}""")
        until { exists(hasText("手机同步遥控：音量调至 50%")) }
        until { !app.playerController.state.value.isPlaying }
    }

    /** Posts each command to the LAN server as the phone console's remote does. */
    private fun remote(vararg commands: String) = io {
        val port = app.lanServer.serverUrl.first { it.isNotEmpty() }.substringAfterLast(':')
        for (command in commands) {
            val body = command.toRequestBody("application/json".toMediaType())
            app.httpClient.newCall(Request.Builder().url("http://127.0.0.1:$port/api/remote/control").post(body).build()).execute().close()
        }
    }

    private fun install(id: String) = io {
        app.pluginManager.installFromMarket(app.pluginManager.marketRepository.getBuiltinCatalog().first { it.id == id }).getOrThrow()
    }

    /** Scrolls the lazy list holding [matcher] to it. */
    private fun scrollTo(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        until { exists(hasScrollToIndexAction()) }
        val lists = compose.onAllNodes(hasScrollToIndexAction())
        check(lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(matcher) }.isSuccess })
        return compose.onNode(matcher)
    }

    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun click(matcher: SemanticsMatcher) {
        until { exists(matcher) }
        compose.onAllNodes(matcher)[0].performClick()
    }

    /** Runs [block] off the main thread while the main looper keeps turning. */
    private fun <T> io(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        until { job.isCompleted }
        return runBlocking { job.await() }
    }

    private fun until(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; playback=${app.playerController.state.value}\n" + compose.onAllNodes(isRoot()).let { r -> r.fetchSemanticsNodes().indices.joinToString("\n") { r[it].printToString() } } }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }
}
