/*
 * Stores a song's copy inside a playlist, keyed by the pair playlistId and uniqueKey, so a song
 * appears at most once per playlist but may sit in many playlists.
 */
package com.ixbefen.tv.data.db

import androidx.room.Entity
import com.ixbefen.tv.data.model.SongItem

@Entity(tableName = "local_playlist_songs", primaryKeys = ["playlistId", "uniqueKey"])
data class LocalPlaylistSongEntity(
    val playlistId: String,
    val uniqueKey: String,
    val songmid: String,
    val source: String,
    val name: String,
    val singer: String,
    val albumName: String,
    val albumId: String,
    val interval: String,
    val img: String,
    val hash: String,
    val addedAt: Long
) {
    /**
     * Named arguments make the order irrelevant; playlistId, uniqueKey and addedAt are not passed
     * into the SongItem.
     */
    fun toSongItem(): SongItem = SongItem(
        songmid = songmid,
        source = source,
        name = name,
        singer = singer,
        albumName = albumName,
        albumId = albumId,
        interval = interval,
        img = img,
        hash = hash,
    )

    companion object {
        // addedAt is set to the current time, which orders the playlist's songs oldest first.
        fun fromSong(playlistId: String, song: SongItem) = LocalPlaylistSongEntity(
            playlistId = playlistId,
            uniqueKey = song.uniqueKey,
            songmid = song.songmid,
            source = song.source,
            name = song.name,
            singer = song.singer,
            albumName = song.albumName,
            albumId = song.albumId,
            interval = song.interval,
            img = song.img,
            hash = song.hash,
            addedAt = System.currentTimeMillis()
        )
    }
}
