/*
 * Runs the searchKg lookup with the caller's paging, returning an empty list when it throws, so a
 * failure looks like no results.
 */
package com.ixbefen.tv.sdk

import com.ixbefen.tv.data.model.SongItem

internal suspend fun searchKgOrEmpty(repository: MusicSdkRepository, keyword: String, page: Int, limit: Int): List<SongItem> =
    runCatching { repository.searchKg(keyword, page, limit) }.getOrDefault(emptyList())
