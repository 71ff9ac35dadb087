/*
 * Exercises the Room DAOs and the settings repository against throwaway storage. Each test
 * instance builds an in-memory database, and the After hook closes it. The song and plugin helpers
 * build minimal entities and expose as parameters only the fields a test varies. Queries that
 * return a Flow are read with first(), so every assertion sees one snapshot of the table. The
 * settings test works through SharedPreferences directly: it seeds an older boolean key, then
 * creates a second repository to check what was persisted.
 */
package com.ixbefen.tv.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ixbefen.tv.data.db.CeruDatabase
import com.ixbefen.tv.data.db.FavoriteSongEntity
import com.ixbefen.tv.data.db.LocalPlaylistEntity
import com.ixbefen.tv.data.db.LocalPlaylistSongEntity
import com.ixbefen.tv.data.db.PluginEntity
import com.ixbefen.tv.data.db.RecentPlayEntity
import com.ixbefen.tv.data.model.SongItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DataLayerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Room rejects synchronous queries on the main thread, and under Robolectric the test thread
     * is the main thread. Allowing them lets any non-suspending DAO call run directly inside
     * runBlocking.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, CeruDatabase::class.java).allowMainThreadQueries().build()

    @After fun close() = db.close()

    /**
     * Name and singer are derived from the id, so song("1") has name "n1" and singer "s1". With
     * the default source, two songs differ only in their id.
     */
    private fun song(id: String, source: String = "wy") = SongItem(songmid = id, source = source, name = "n$id", singer = "s$id")

    /**
     * Every plugin built here is enabled and uses the ceru_v2 format. addedAt is the only field
     * that orders plugins, as the plugins test relies on.
     */
    private fun plugin(id: String, addedAt: Long, active: Boolean = false) = PluginEntity(
        id = id, name = id, version = "1", author = "", description = "", format = "ceru_v2", code = "x",
        sourcesJson = "[]", enabled = true, isActive = active, sourceUrl = null, addedAt = addedAt,
    )

    @Test fun favourites() = runBlocking {
        val dao = db.favoriteDao()
        val s = song("1")
        dao.insert(FavoriteSongEntity.fromSong(s))
        assertTrue(dao.isFavorite(s.uniqueKey))
        assertEquals(listOf(s.uniqueKey), dao.observeAll().first().map { it.uniqueKey })
        dao.delete(s.uniqueKey)
        assertFalse(dao.isFavorite(s.uniqueKey))
        assertTrue(dao.observeAll().first().isEmpty())
    }

    /**
     * Inserts songs 1..105 with playedAt equal to their number, then plays song 3 again at 1000.
     * The expected result is 100 rows with song 3 first and present once, so the repeat replaces
     * its row rather than adding one.
     */
    @Test fun recentPlaysKeepOneRowPerSongNewestFirstAndAtMostHundred() = runBlocking {
        val dao = db.recentPlayDao()
        (1..105).forEach { dao.upsert(RecentPlayEntity.fromSong(song("$it")).copy(playedAt = it.toLong())) }
        dao.upsert(RecentPlayEntity.fromSong(song("3")).copy(playedAt = 1000))
        val recent = dao.observeRecent().first()
        assertEquals(100, recent.size)
        assertEquals("3", recent.first().songmid)
        assertEquals(1, recent.count { it.songmid == "3" })
        // drop(1) skips the replayed song 3, so the next two rows must be the newest of the
        // original batch, 105 then 104.
        assertEquals(listOf(105L, 104L), recent.drop(1).take(2).map { it.playedAt })
        dao.clearAll()
        assertTrue(dao.getRecent().isEmpty())
    }

    @Test fun localPlaylists() = runBlocking {
        val dao = db.localPlaylistDao()
        dao.upsertPlaylist(LocalPlaylistEntity(id = "p1", name = "mine", coverImg = "", createdAt = 1))
        dao.addSong(LocalPlaylistSongEntity.fromSong("p1", song("a")).copy(addedAt = 1))
        dao.addSong(LocalPlaylistSongEntity.fromSong("p1", song("b")).copy(addedAt = 2))
        // Songs come back in addedAt order: "a" was added at 1 and "b" at 2.
        assertEquals(listOf("a", "b"), dao.getSongs("p1").map { it.songmid })
        assertEquals(listOf("mine"), dao.observePlaylists().first().map { it.name })
        // The songs are cleared before the playlist row is deleted, and the test then checks that
        // both are gone.
        dao.clearPlaylistSongs("p1")
        dao.deletePlaylist("p1")
        assertTrue(dao.getSongs("p1").isEmpty())
        assertTrue(dao.observePlaylists().first().isEmpty())
    }

    @Test fun plugins() = runBlocking {
        val dao = db.pluginDao()
        dao.upsert(plugin("old", 1, active = true))
        dao.upsert(plugin("new", 2))
        // The newer plugin, with addedAt 2, is listed before the older one, with addedAt 1.
        assertEquals(listOf("new", "old"), dao.observeAll().first().map { it.id })
        dao.setActive("new")
        // Exactly one active plugin must remain, so setActive("new") also has to clear the flag
        // that "old" was created with.
        assertEquals(listOf("new"), dao.getAll().filter { it.isActive }.map { it.id })
        dao.setEnabled("old", false)
        assertFalse(dao.getById("old")!!.enabled)
        dao.deleteById("old")
        assertEquals(listOf("new"), dao.getAll().map { it.id })
    }

    @Test fun settingsPersistAndMigrate() {
        val prefs = context.getSharedPreferences("ceru_tv_settings", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the repository created on the next line already sees
        // the seeded value.
        prefs.edit().putBoolean("performance_mode", true).commit()
        val repo = AppSettingsRepository(context)
        // A true "performance_mode" boolean must be read as VisualMode.PERFORMANCE.
        assertEquals(VisualMode.PERFORMANCE, repo.state.value.visualMode)
        repo.setPreferredQuality("flac")
        repo.setShowTranslationLyrics(false)
        // A blank source is given, and the test expects the stored value to read back as "wy".
        repo.setDiscoverSource("  ")
        // Starting from PERFORMANCE, one cycle is expected to give STANDARD, as asserted below.
        repo.cycleVisualMode()
        // A fresh repository reads only what was written to preferences, so this checks
        // persistence rather than in-memory state.
        val again = AppSettingsRepository(context).state.value
        assertEquals("flac", again.preferredQuality)
        assertFalse(again.showTranslationLyrics)
        assertEquals("wy", again.discoverSource)
        assertEquals(VisualMode.STANDARD, again.visualMode)
    }
}
