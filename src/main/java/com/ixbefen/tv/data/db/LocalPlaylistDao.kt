/*
 * Manages user playlists and their songs in two tables joined only by playlistId; playlists list
 * newest first, and songs oldest first.
 */
package com.ixbefen.tv.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LocalPlaylistDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPlaylist(playlist: LocalPlaylistEntity)

    @Query("SELECT * FROM local_playlists ORDER BY createdAt DESC")
    fun observePlaylists(): Flow<List<LocalPlaylistEntity>>

    @Query("SELECT * FROM local_playlist_songs WHERE playlistId = :playlistId ORDER BY addedAt ASC")
    fun observeSongs(playlistId: String): Flow<List<LocalPlaylistSongEntity>>

    @Query("SELECT * FROM local_playlist_songs WHERE playlistId = :playlistId ORDER BY addedAt ASC")
    suspend fun getSongs(playlistId: String): List<LocalPlaylistSongEntity>

    /**
     * The key is (playlistId, uniqueKey), so adding a song already in the playlist overwrites it
     * with a fresh addedAt and moves it to the end of the ascending order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addSong(song: LocalPlaylistSongEntity)

    @Query("DELETE FROM local_playlist_songs WHERE playlistId = :playlistId AND uniqueKey = :uniqueKey")
    suspend fun removeSong(playlistId: String, uniqueKey: String)

    @Query("DELETE FROM local_playlist_songs WHERE playlistId = :id")
    suspend fun clearPlaylistSongs(id: String)

    /**
     * Removes only the playlist row; its songs remain unless clearPlaylistSongs is also called for
     * the same id.
     */
    @Query("DELETE FROM local_playlists WHERE id = :id")
    suspend fun deletePlaylist(id: String)
}
