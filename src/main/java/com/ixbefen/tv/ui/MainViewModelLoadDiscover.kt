/*
 * Fetches the discover screen's charts and tagged playlists concurrently, sending source "wy" to
 * the SDK repository and any other source to the plugin manager.
 */
package com.ixbefen.tv.ui

import com.ixbefen.tv.data.model.PlaylistSummary
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun loadDiscoverPair(
    needCharts: Boolean,
    model: MainViewModel,
    source: String,
    tag: String
): Pair<List<PlaylistSummary>, List<PlaylistSummary>> = coroutineScope {
    val chartsDeferred = async {
        if (needCharts) {
            if (source == "wy") model.sdkRepository.getCharts()
            else model.pluginManager.getDiscoverCharts(source)
        } else {
            // When charts are not requested, the list already held in the discover state is
            // returned unchanged, so only playlists are fetched.
            model._discoverState.value.charts
        }
    }

    val playlistsDeferred = async {
        if (source == "wy") model.sdkRepository.getPlaylists(tag, source)
        else model.pluginManager.getDiscoverPlaylists(source, tag)
    }

    chartsDeferred.await() to playlistsDeferred.await()
}
