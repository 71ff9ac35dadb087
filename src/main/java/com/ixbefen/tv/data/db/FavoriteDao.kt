/*
 * Reads and writes the favorites table keyed by uniqueKey; observeAll re-emits the newest-first
 * list whenever the table changes.
 */
package com.ixbefen.tv.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {
    /**
     * Re-adding an existing key overwrites its row, so it takes the new entity's addedAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: FavoriteSongEntity)

    @Query("DELETE FROM favorites WHERE uniqueKey = :key")
    suspend fun delete(key: String)

    @Query("SELECT * FROM favorites ORDER BY addedAt DESC")
    fun observeAll(): Flow<List<FavoriteSongEntity>>

    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE uniqueKey = :key)")
    suspend fun isFavorite(key: String): Boolean
}
