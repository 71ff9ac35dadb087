/*
 * Holds one recent_plays row that mirrors a SongItem plus the time it was played, and converts
 * between the two. The song's uniqueKey is the primary key, so each song appears at most once.
 */
package com.ixbefen.tv.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.ixbefen.tv.data.model.SongItem

@Entity(tableName = "recent_plays")
data class RecentPlayEntity(
    @PrimaryKey val uniqueKey: String,
    val songmid: String,
    val source: String,
    val name: String,
    val singer: String,
    val albumName: String,
    val albumId: String,
    val interval: String,
    val img: String,
    val hash: String,
    val playedAt: Long,
) {
    /**
     * Leaves out uniqueKey and playedAt, which presumes SongItem derives uniqueKey from the stored
     * fields.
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
        // Stamps playedAt with the current wall-clock time, so it should be called when playback
        // happens for the newest-first ordering to hold.
        fun fromSong(song: SongItem): RecentPlayEntity = RecentPlayEntity(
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
            playedAt = System.currentTimeMillis(),
        )
    }
}
