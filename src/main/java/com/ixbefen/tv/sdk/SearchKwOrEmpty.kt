/*
 * Same guard for searchKw: any exception becomes an empty list, so callers cannot tell a failure
 * from an empty result.
 */
package com.ixbefen.tv.sdk

import com.ixbefen.tv.data.model.SongItem

internal suspend fun searchKwOrEmpty(repository: MusicSdkRepository, keyword: String, page: Int, limit: Int): List<SongItem> =
    runCatching { repository.searchKw(keyword, page, limit) }.getOrDefault(emptyList())
