package com.ixbefen.tv.sdk

import com.ixbefen.tv.data.model.SongItem

// Looks for the same song on other supported sources and returns the best-scoring candidate.
suspend fun findBestMatch(
    targetSources: Set<String>,
    song: SongItem,
    repository: MusicSdkRepository,
): SongItem? {
    // Only wy, kw and kg are searched, never the song's own source.
    val supported = targetSources.filter { it in setOf("wy", "kw", "kg") && !it.equals(song.source, ignoreCase = true) }
    if (supported.isEmpty()) return null
    val query = "${song.name} ${song.singer}".trim()
    val candidates = findCandidates(supported, repository, query)
    // Ties go to the earliest candidate; a zero score still wins over null.
    return candidates.maxByOrNull { matchScore(it, song) }
}
