package com.ixbefen.tv.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PluginDao {
    /**
     * REPLACE overwrites the whole row, including isActive and enabled, with the entity's
     * values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: PluginEntity)

    @Query("SELECT * FROM plugins ORDER BY addedAt DESC")
    fun observeAll(): Flow<List<PluginEntity>>

    @Query("SELECT * FROM plugins ORDER BY addedAt DESC")
    suspend fun getAll(): List<PluginEntity>

    /**
     * Null when no plugin has this id.
     */
    @Query("SELECT * FROM plugins WHERE id = :id")
    suspend fun getById(id: String): PluginEntity?

    @Query("DELETE FROM plugins WHERE id = :id")
    suspend fun deleteById(id: String)

    // Marks the given plugin as the only active one.
    @Query("UPDATE plugins SET isActive = CASE WHEN id = :id THEN 1 ELSE 0 END")
    suspend fun setActive(id: String)

    /**
     * Does not touch isActive, so a disabled plugin can remain the active one.
     */
    @Query("UPDATE plugins SET enabled = :enabled WHERE id = :id")
    suspend fun setEnabled(id: String, enabled: Boolean)
}
