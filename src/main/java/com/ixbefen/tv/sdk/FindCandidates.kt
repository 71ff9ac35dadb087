package com.ixbefen.tv.sdk

import com.ixbefen.tv.data.model.SongItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Searches all given sources in parallel and merges the results.
internal suspend fun findCandidates(
    supported: List<String>,
    repository: MusicSdkRepository,
    query: String,
): List<SongItem> = coroutineScope {
    // Sources run concurrently; a failing source adds nothing, and results keep supported's order.
    supported.map { src -> async { searchSourceOrEmpty(repository, query, src) } }
        .awaitAll()
        .flatten()
}
