/*
 * Wraps searchWy with the given page and limit, and turns any thrown error into an empty list
 * instead of passing it on.
 */
package com.ixbefen.tv.sdk

import com.ixbefen.tv.data.model.SongItem

internal suspend fun searchWyOrEmpty(repository: MusicSdkRepository, keyword: String, page: Int, limit: Int): List<SongItem> =
    runCatching { repository.searchWy(keyword, page, limit) }.getOrDefault(emptyList())
