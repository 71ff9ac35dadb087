/*
 * Fetches page 1, at most 8 items, from one source, and returns an empty list on failure so
 * findCandidates still merges the other sources.
 */
package com.ixbefen.tv.sdk

import com.ixbefen.tv.data.model.SongItem

internal suspend fun searchSourceOrEmpty(repository: MusicSdkRepository, query: String, src: String): List<SongItem> =
    runCatching { repository.search(query, src, 1, 8) }.getOrDefault(emptyList())
