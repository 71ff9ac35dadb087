/*
 * Runs a native search and a plugin search over sources wy, kw and kg concurrently, then merges
 * both result lists into one.
 */
package com.ixbefen.tv.ui

import com.ixbefen.tv.data.model.SongItem
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun performSearchResults(model: MainViewModel, q: String): List<SongItem> = coroutineScope {
    val nativeDeferred = async { model.sdkRepository.search(q, "all") }
    val pluginDeferred = async {
        model.pluginManager.searchInstalledPlugins(q, setOf("wy", "kw", "kg"), 12)
    }

    // If either search throws, coroutineScope cancels the other and the whole call fails.
    val nativeResults = nativeDeferred.await()
    val pluginResults = pluginDeferred.await()

    // Interleave plugin and native results, skipping duplicates by unique key
    val merged = ArrayList<SongItem>()
    val seen = HashSet<String>()
    val maxSize = maxOf(nativeResults.size, pluginResults.size)
    // Plugin [A,B] with native [A,C,D] gives A,B,C,D, because each index adds the plugin item
    // first and the first occurrence of a key wins.
    for (index in 0 until maxSize) {
        if (index < pluginResults.size && seen.add(pluginResults[index].uniqueKey)) merged.add(pluginResults[index])
        if (index < nativeResults.size && seen.add(nativeResults[index].uniqueKey)) merged.add(nativeResults[index])
    }
    merged
}
