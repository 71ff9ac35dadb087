/*
 * Runs MusicSdkRepository over real HTTP against the servers that OutsideServers.start() brings
 * up, whose music catalogue is MusicServiceStub's. It checks search per source and across all,
 * paging, charts, playlists, hot words, lyrics with translations, the empty fallback on server
 * errors, and findBestMatch. Every expected count follows from that fixed catalogue of twelve
 * songs, five playlists and three charts. The error test redirects the repository through the
 * ixbefen.music.base system property and restores base afterwards, so later tests still reach the
 * catalogue.
 */
package com.ixbefen.tv.sdk

import com.ixbefen.tv.data.model.SongItem
import com.ixbefen.tv.stubs.OutsideServers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MusicSdkRepositoryTest {
    /**
     * Origin of the local servers: every cover URL must start with it, and the error test writes
     * it back into ixbefen.music.base.
     */
    private val base = OutsideServers.start()
    private val client = OkHttpClient()
    private val repo = MusicSdkRepository(client)

    private fun assertSong(song: SongItem, source: String, name: String, singer: String) {
        assertEquals(source, song.source)
        assertEquals(name, song.name)
        assertEquals(singer, song.singer)
        assertTrue(song.songmid.isNotBlank() && song.albumName.isNotBlank())
        // Catalogue songs last 4 to 6 seconds, so a correct interval is 00:04 to 00:06; a 6-second
        // song gives 00:06.
        assertTrue(song.interval, Regex("00:0[1-9]").matches(song.interval))
        assertTrue(song.img, song.img.startsWith(base))
        // Fetches the cover itself, so a URL that is well formed but not actually served fails
        // here.
        client.newCall(Request.Builder().url(song.img).build()).execute().use { assertEquals("image/png", it.header("Content-Type")) }
    }

    @Test fun searchesEachSourceAndAll() = runBlocking {
        for (source in listOf("wy", "kw", "kg")) {
            val hits = repo.search("晴天", source)
            // The catalogue has exactly one 晴天 per source: wy 1901, kw 2801 and one kg song.
            assertEquals(source, 1, hits.size)
            assertSong(hits[0], source, "晴天", "周杰伦")
        }
        val all = repo.search("周杰伦", "all")
        // distinct keeps first-appearance order, so this also requires the first wy hit to come
        // before the first kw hit, and that before the first kg hit.
        assertEquals(listOf("wy", "kw", "kg"), all.map { it.source }.distinct())
        assertTrue(all.all { it.singer == "周杰伦" })
        // Paging: page 2 of one-per-page is the second hit.
        assertEquals(all.filter { it.source == "kw" }[1], repo.search("周杰伦", "kw", page = 2, limit = 1).single())
        // wy has only two 周杰伦 songs (1901 and 1902), so page 3 of five is past the end and must
        // give an empty list rather than an error.
        assertEquals(emptyList<SongItem>(), repo.search("周杰伦", "wy", page = 3, limit = 5))
        assertEquals(emptyList<SongItem>(), repo.search("  ", "all"))
        // tx is not a source the catalogue serves; the repository must answer with an empty list,
        // not throw.
        assertEquals(emptyList<SongItem>(), repo.search("晴天", "tx"))
    }

    /**
     * The three wy charts each list 3 to 5 songs, so trackCount must match the number of songs
     * actually returned.
     */
    @Test fun chartsPlaylistsAndHotWords() = runBlocking {
        val charts = repo.getCharts()
        assertTrue(charts.size >= 3 && charts.all { it.isChart && it.source == "wy" && it.img.startsWith(base) })
        val (chart, chartSongs) = repo.getPlaylistSongs(charts[0].id)
        assertEquals(charts[0].name, chart!!.name)
        assertEquals(chart.trackCount, chartSongs.size)
        assertTrue(chartSongs.all { it.source == "wy" && it.img.startsWith(base) })

        val folk = repo.getPlaylists("民谣", "wy")
        // Only one playlist (5003) carries the 民谣 tag, while 全部 returns all five.
        assertTrue(folk.isNotEmpty() && folk.size < repo.getPlaylists("全部", "wy").size)
        val (summary, songs) = repo.getPlaylistSongs(folk[0].id)
        assertEquals(folk[0].author, summary!!.author)
        assertTrue(songs.isNotEmpty())
        // An unknown id makes the detail endpoint answer code 404 in its JSON, which must come
        // back as null with no songs.
        assertEquals(null to emptyList<SongItem>(), repo.getPlaylistSongs("404404"))

        val words = repo.getHotSearchWords()
        assertTrue(words.contains("晴天"))
        // Hot words are sorted by heat, so words[0] is 晴天 (heat 98), which every source can find.
        assertTrue(repo.search(words[0], "all").isNotEmpty())
    }

    /**
     * 后来 exists only on wy (1903) and kw (2802). Each lyric has [ti:] and [ar:] headers plus three
     * timed lines, so a count of 3 means the headers are not treated as lines.
     */
    @Test fun lyricsCarryTranslations() = runBlocking {
        for (source in listOf("wy", "kw")) {
            val song = repo.search("后来", source).single()
            val lyric = repo.getLyric(song)
            assertTrue(source, lyric.rawLyric.contains("后来") && lyric.rawTranslation.contains("Later"))
            assertEquals(source, 3, lyric.lines.size)
            assertTrue(source, lyric.lines.all { it.translation != null })
            assertEquals("Later, chorus", lyric.lines.last().translation)
        }
    }

    @Test fun serverErrorGivesEmpty() = runBlocking {
        MockWebServer().use { server ->
            repeat(6) { server.enqueue(MockResponse().setResponseCode(500)) }
            // The repository was built before this line, so the test relies on the base being read
            // per request.
            System.setProperty("ixbefen.music.base", server.url("/").toString())
            try {
                assertTrue(repo.search("晴天", "wy").isEmpty())
                assertTrue(repo.search("晴天", "all").isEmpty())
                assertTrue(repo.getCharts().isEmpty())
                // Behind a 500 the playlist summary is null, matching the unknown-id case.
                assertNull(repo.getPlaylistSongs("1").first)
            } finally {
                System.setProperty("ixbefen.music.base", base)
            }
        }
    }

    @Test fun findBestMatchFindsTheSongOnAnotherSource() = runBlocking {
        val song = repo.search("稻香", "wy").single()
        // wy is in the set, yet the expected match is on kg: kw's catalogue has no 稻香, and the wy
        // song itself must not count as its own match.
        val match = findBestMatch(setOf("wy", "kw", "kg"), song, repo)
        assertNotNull(match)
        assertEquals("kg" to "稻香", match!!.source to match.name)
        assertEquals(song.singer, match.singer)
    }
}
