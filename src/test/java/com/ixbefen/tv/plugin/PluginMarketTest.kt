/*
 * Tests the plugin market against the OutsideServers mirror. PluginMarketRepository fetches the
 * live catalogue and plugin code, and PluginManager installs, repairs and updates plugins from it.
 * live is fetched lazily once per test instance, so only tests that use it hit the catalogue
 * endpoint. install waits until the plugins flow shows the record's id and version together, which
 * also covers updates that keep the same id. Each test gets a fresh in-memory database, and the
 * WebView shadow is reset afterwards.
 */
package com.ixbefen.tv.plugin

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ixbefen.tv.io
import com.ixbefen.tv.data.db.CeruDatabase
import com.ixbefen.tv.data.model.MarketPluginItem
import com.ixbefen.tv.data.model.PluginRecord
import com.ixbefen.tv.stubs.GraalRobolectricRunner
import com.ixbefen.tv.stubs.OutsideServers
import com.ixbefen.tv.stubs.ShadowJsWebView
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(GraalRobolectricRunner::class)
@Config(application = Application::class)
class PluginMarketTest {
    private val base = OutsideServers.start()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(app, CeruDatabase::class.java).build()
    private val http = OkHttpClient()
    private val market = PluginMarketRepository(http)
    private val manager = PluginManager(pluginDao = db.pluginDao(), runtime = JsPluginRuntime(app, http), httpClient = http, marketRepository = market)

    @After fun tearDown() {
        ShadowJsWebView.reset()
        db.close()
    }

    /**
     * getOrThrow makes any test that touches the catalogue fail if the fetch fails.
     */
    private val live: List<MarketPluginItem> by lazy { io { market.fetchLiveCatalog() }.getOrThrow() }
    private fun item(id: String) = live.single { it.id == id }

    private fun install(item: MarketPluginItem): PluginRecord = io {
        val record = manager.installFromMarket(item).getOrThrow()
        withTimeout(10_000) { manager.plugins.first { list -> list.any { it.id == record.id && it.version == record.version } } }
        record
    }

    @Test fun liveCatalogueFromTheMirror() {
        // Listed by the mirror as kugou, netease, kuwo, each with the raw category "music".
        assertEquals(listOf("ceru.kuwo", "ceru.netease", "ceru.kugou"), live.map { it.id })
        // The mirror's raw category is expected to be mapped to this display label for every item.
        assertEquals(setOf("常用音乐"), live.map { it.category }.toSet())
        val builtin = market.getBuiltinCatalog().associateBy { it.id }
        for (it in live) {
            assertEquals(builtin.getValue(it.id).file, it.file)
            // Each live item reuses the built-in file name, and its only URL is base plus the
            // mirror path plus the file, with no fallbacks.
            assertEquals(listOf("$base/market/ceru-plugins/${it.file}"), listOf(it.downloadUrl) + it.fallbackUrls)
        }
        // The built-in qq item points at the same mirror path. failedDownloadMarksTheItem depends
        // on that path being absent.
        assertEquals("$base/market/ceru-plugins/qq.ceru.js", builtin.getValue("ceru.qq").downloadUrl)
    }

    @Test fun installOneSearchesAndResolves() {
        val kw = install(item("ceru.kuwo"))
        // The first install becomes active. Its id, name and version come from the downloaded
        // code.
        assertEquals(listOf("ceru.kuwo", "酷我音乐", "2.0.8", "ceru_v2", "true"), listOf(kw.id, kw.name, kw.version, kw.format, "${kw.isActive}"))
        assertEquals(listOf("kw" to listOf("128k", "320k", "flac")), kw.sources.map { it.sourceId to it.qualities })
        assertEquals(listOf("ceru.kuwo"), manager.plugins.value.map { it.id })

        val song = io { manager.searchBySource("晴天", "kw") }.single()
        // The interval is formatted as mm:ss.
        assertEquals(listOf("2801", "晴天", "周杰伦", "00:06"), listOf(song.songmid, song.name, song.singer, song.interval))
        val stream = io { manager.resolveMusicStream(song, "flac") }.getOrThrow()
        assertEquals(listOf("$base/media/kw/2801.wav", "flac", "酷我音乐"), listOf(stream.url, stream.quality, stream.pluginName))
        // A second install is not made active while another plugin already is.
        assertEquals("false", "${install(item("ceru.netease")).isActive}")
    }

    @Test fun bundleInstallsTheMissingAndRepairsABrokenOne() {
        val kw = install(item("ceru.kuwo"))
        // The stored code stops loading (e.g. after an update of the app): the plugin is broken.
        io { db.pluginDao().upsert(db.pluginDao().getById(kw.id)!!.copy(code = "throw new Error('broken')")) }
        assertTrue(io { manager.reloadPlugin(kw.copy(code = "throw new Error('broken')")) }.isFailure)
        assertEquals("broken", manager.pluginErrors.value[kw.id])

        // Installing the whole category also reinstalls the broken plugin, and this must clear its
        // error entry.
        live.filter { it.category == "常用音乐" }.forEach { install(it) }
        assertEquals(setOf("ceru.kuwo", "ceru.netease", "ceru.kugou"), manager.plugins.value.map { it.id }.toSet())
        assertEquals(emptyMap<String, String>(), manager.pluginErrors.value)
        // The supported sources are the union of the installed plugins' sources.
        assertEquals(setOf("kw", "wy", "kg"), manager.getSupportedSources())
        assertEquals("2801", io { manager.searchBySource("晴天", "kw") }.single().songmid)
    }

    @Test fun updateReinstallsAPluginWhoseVersionDiffers() {
        val kw = item("ceru.kuwo")
        val served = io { market.downloadPluginCode(kw) }.getOrThrow()
        // An older install whose requests go to a host that does not answer.
        val old = served.replace("version: '2.0.8'", "version: '2.0.7'").replace(base, "http://127.0.0.1:9")
        io { manager.importFromCode(old, preferredId = "ceru.kuwo") }.getOrThrow()
        // A search through the unreachable host yields an empty list rather than an exception.
        assertEquals(emptyList<Any>(), io { manager.searchBySource("晴天", "kw") })

        // The catalogue version differs from the stored one, so installing replaces the plugin
        // under the same id and leaves a single entry.
        val updated = install(kw)
        assertEquals(listOf("2.0.8", "true"), listOf(updated.version, "${updated.isActive}"))
        assertEquals(listOf("ceru.kuwo" to "2.0.8"), manager.plugins.value.map { it.id to it.version })
        assertEquals("2801", io { manager.searchBySource("晴天", "kw") }.single().songmid)
    }

    @Test fun failedDownloadMarksTheItem() {
        // The mirror has no qq plugin: the built-in item's download is a 404.
        val qq = market.getBuiltinCatalog().single { it.id == "ceru.qq" }
        // The failure message must be exactly "HTTP 404". It is recorded in pluginErrors under the
        // item id, logged at ERROR level as the first log entry, and nothing is stored.
        val error = io { manager.installFromMarket(qq) }.exceptionOrNull()!!
        assertEquals("HTTP 404", error.message)
        assertEquals(mapOf("ceru.qq" to "HTTP 404"), manager.pluginErrors.value)
        assertEquals("ERROR", manager.logs.value.first().level)
        assertEquals(emptyList<Any>(), io { db.pluginDao().getAll() })
    }
}
