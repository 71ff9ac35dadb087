package com.ixbefen.tv.sdk

import com.ixbefen.tv.data.model.SongItem

// Scores how closely a candidate matches the song by name, singer and album.
internal fun matchScore(item: SongItem, song: SongItem): Int {
    // Top score is 18: exact name 10, exact singer 6, album 2.
    var s = 0
    s += if (item.name.equals(song.name, ignoreCase = true)) 10 else if (item.name.contains(song.name, ignoreCase = true)) 4 else 0
    // Partial singer match uses only the first name before 、, / or comma.
    s += if (item.singer.equals(song.singer, ignoreCase = true)) 6 else if (item.singer.contains(song.singer.split("、", "/", ",").first(), ignoreCase = true)) 3 else 0
    if (song.albumName.isNotBlank() && item.albumName.equals(song.albumName, ignoreCase = true)) s += 2
    return s
}
