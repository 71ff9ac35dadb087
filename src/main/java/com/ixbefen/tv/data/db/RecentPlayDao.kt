/*
 * Room access to recent_plays: newest-first reads, single-row writes and a full wipe.
 */
package com.ixbefen.tv.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RecentPlayDao {
    /**
     * Room re-emits this list on every table change, capped at 100 rows.
     */
    @Query("SELECT * FROM recent_plays ORDER BY playedAt DESC LIMIT 100")
    fun observeRecent(): Flow<List<RecentPlayEntity>>

    @Query("SELECT * FROM recent_plays ORDER BY playedAt DESC LIMIT :limit")
    suspend fun getRecent(limit: Int = 50): List<RecentPlayEntity>

    /**
     * A repeat play hits the same uniqueKey, so its row is overwritten with a fresh playedAt
     * instead of duplicated.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: RecentPlayEntity)

    @Query("DELETE FROM recent_plays")
    suspend fun clearAll()
}
