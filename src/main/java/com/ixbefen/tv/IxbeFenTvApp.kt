/*
 * Creates the app-wide shared objects once, when the process starts, and exposes them to the rest
 * of the app as read-only properties. A single OkHttp client and the database are built first and
 * handed to every component that needs them. Each constructor receives the objects built before
 * it, so the order of assignments matters. The step ends by starting the LAN server, which reads
 * live player state through a callback. onTerminate stops that server.
 */
package com.ixbefen.tv

import android.app.Application
import com.ixbefen.tv.data.AppSettingsRepository
import com.ixbefen.tv.data.db.CeruDatabase
import com.ixbefen.tv.player.PlayerController
import com.ixbefen.tv.plugin.JsPluginRuntime
import com.ixbefen.tv.plugin.PluginManager
import com.ixbefen.tv.plugin.PluginMarketRepository
import com.ixbefen.tv.sdk.MusicSdkRepository
import com.ixbefen.tv.server.LanPluginServer
import com.ixbefen.tv.server.RemotePlaybackSnapshot
import com.ixbefen.tv.update.AppUpdateManager
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class IxbeFenTvApp : Application() {
    /**
     * Each field is lateinit with a private setter, so it is only assigned in onCreate, and
     * reading one before onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var httpClient: OkHttpClient
        private set
    lateinit var database: CeruDatabase
        private set
    lateinit var pluginManager: PluginManager
        private set
    lateinit var jsPluginRuntime: JsPluginRuntime
        private set
    lateinit var sdkRepository: MusicSdkRepository
        private set
    lateinit var playerController: PlayerController
        private set
    lateinit var settingsRepository: AppSettingsRepository
        private set
    lateinit var updateManager: AppUpdateManager
        private set
    lateinit var lanServer: LanPluginServer
        private set

    override fun onCreate() {
        super.onCreate()
        // Connect and write time out after 12 s and reads after 18 s; redirects are followed,
        // including those that switch between http and https.
        httpClient = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(18, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()

        database = CeruDatabase.getInstance(this)
        settingsRepository = AppSettingsRepository(this)
        updateManager = AppUpdateManager(this, httpClient)
        sdkRepository = MusicSdkRepository(httpClient)
        jsPluginRuntime = JsPluginRuntime(this, httpClient)
        // The plugin manager needs the JS runtime and the plugin DAO, and the player controller in
        // turn needs the plugin manager, so these must stay after the lines that build their
        // inputs.
        pluginManager = PluginManager(
            pluginDao = database.pluginDao(),
            runtime = jsPluginRuntime,
            httpClient = httpClient,
            marketRepository = PluginMarketRepository(httpClient)
        )
        playerController = PlayerController(
            appContext = this,
            httpClient = httpClient,
            pluginManager = pluginManager,
            sdkRepository = sdkRepository,
            recentPlayDao = database.recentPlayDao(),
            settingsRepository = settingsRepository
        )
        // The snapshot lambda reads playerController.state.value on every call instead of
        // capturing it here, so each remote request sees current playback; with no current song
        // the title falls back to a fixed placeholder and the singer to an empty string.
        lanServer = LanPluginServer(
            pluginManager = pluginManager,
            getPlaybackSnapshot = {
                val state = playerController.state.value
                RemotePlaybackSnapshot(
                    title = state.currentSong?.name ?: "未在播放",
                    singer = state.currentSong?.singer.orEmpty(),
                    isPlaying = state.isPlaying,
                    quality = state.activeQuality
                )
            }
        ).also { it.start() }
    }

    override fun onTerminate() {
        lanServer.stop()
        super.onTerminate()
    }
}
