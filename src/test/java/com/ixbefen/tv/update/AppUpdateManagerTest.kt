/*
 * Checks AppUpdateManager against an update feed held in UpdateFeedStub and served by the servers
 * OutsideServers.start() brings up. One test expects a newer release to be offered, downloaded
 * into the cache and handed to the package installer through a content URI. The other expects the
 * installed or an ignored version not to be offered. The feed's release list is shared by all
 * tests, so it is snapshotted at construction and restored after each test.
 */
package com.ixbefen.tv.update

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.ixbefen.tv.stubs.OutsideServers
import com.ixbefen.tv.stubs.UpdateFeedStub
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdateManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Copied before any test publishes, so restore() can put the feed back exactly.
     */
    private val published = UpdateFeedStub.releases.toList()

    @Before fun start() { OutsideServers.start() }

    @After fun restore() {
        synchronized(UpdateFeedStub.releases) { UpdateFeedStub.releases.clear(); UpdateFeedStub.releases.addAll(published) }
    }

    private fun publish(code: Long) {
        // A release with code N is published as version name 1.N.0 with changelog "changes N".
        synchronized(UpdateFeedStub.releases) { UpdateFeedStub.releases.add(UpdateFeedStub.Release(code, "1.$code.0", "changes $code")) }
    }

    private fun manager() = AppUpdateManager(app, OkHttpClient())

    @Test fun newerReleaseIsOfferedAndDownloadedApkGoesToTheInstaller() = runBlocking<Unit> {
        publish(7)
        val m = manager()
        val release = m.checkForUpdates(showNoUpdateToast = true).getOrThrow()!!
        assertEquals(listOf(7L, "1.7.0", "changes 7"), listOf(release.versionCode, release.versionName, release.changelog))
        // A found update is stored and the dialog is shown; dismissing and asking again brings the
        // dialog back.
        assertEquals(AppUpdateUiState(availableUpdate = release, showDialog = true), m.state.value)
        m.dismissDialog()
        m.showDialogIfAvailable()
        assertTrue(m.state.value.showDialog)

        val file = m.downloadAndInstall().getOrThrow()
        assertFalse(m.state.value.isDownloading)
        assertTrue(file.startsWith(File(app.cacheDir, "updates")))
        // The bytes must be those of the release just published, the last in the feed.
        assertArrayEquals(UpdateFeedStub.apkBytes(UpdateFeedStub.releases.last()), file.readBytes())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The file is exposed through the com.ixbefen.tv.fileprovider authority under the updates
        // path, with a read grant for the installer.
        assertEquals("content://com.ixbefen.tv.fileprovider/updates/${file.name}", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun installedVersionAndIgnoredVersionAreNotOffered() = runBlocking<Unit> {
        synchronized(UpdateFeedStub.releases) { UpdateFeedStub.releases.clear() }
        // A release equal to the installed versionCode is not newer, so nothing is offered and the
        // state stays at its defaults.
        publish(2) // the manifest's versionCode
        val m = manager()
        assertNull(m.checkForUpdates(showNoUpdateToast = true).getOrThrow())
        assertEquals(AppUpdateUiState(), m.state.value)

        publish(3)
        // Turning the toast off does not change what is found.
        assertEquals(3L, m.checkForUpdates(showNoUpdateToast = false).getOrThrow()!!.versionCode)
        m.ignoreCurrentUpdate()
        assertEquals(AppUpdateUiState(), m.state.value)
        // A fresh manager still skips 3, so ignoring outlives the instance that ignored it, and
        // with nothing offered a download fails.
        assertNull(manager().checkForUpdates(showNoUpdateToast = true).getOrThrow())
        assertTrue(manager().downloadAndInstall().isFailure)
        publish(4)
        // Ignoring covers only that version: a newer 4 is offered again.
        assertEquals(4L, manager().checkForUpdates(showNoUpdateToast = false).getOrThrow()!!.versionCode)
    }
}
