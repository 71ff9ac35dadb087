/*
 * Stores one favorited song as a row keyed by its uniqueKey and converts between that row and
 * SongItem; fromSong stamps addedAt with the current time, which FavoriteDao uses to list newest
 * first.
 */
package com.ixbefen.tv.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.ixbefen.tv.data.model.SongItem

@Entity(tableName = "favorites")
data class FavoriteSongEntity(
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
    val addedAt: Long
) {
    /**
     * Arguments are positional, so they must follow SongItem's constructor order; uniqueKey and
     * addedAt are not passed back.
     */
    fun toSongItem(): SongItem = SongItem(
        songmid, source, name, singer, albumName, albumId, interval, img, hash
    )

    companion object {
        fun fromSong(song: SongItem) = FavoriteSongEntity(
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
