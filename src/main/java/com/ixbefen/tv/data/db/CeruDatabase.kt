/*
 * Holds the app's single Room database of five tables; callers get it through getInstance and then
 * ask it for one of its four DAOs.
 */
package com.ixbefen.tv.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Raising version without a migration makes the destructive fallback drop every table, so all
 * stored favorites, playlists and plugins are lost.
 */
@Database(
    entities = [
        FavoriteSongEntity::class,
        RecentPlayEntity::class,
        LocalPlaylistEntity::class,
        LocalPlaylistSongEntity::class,
        PluginEntity::class
    ],
    version = 3,
    exportSchema = false
)
abstract class CeruDatabase : RoomDatabase() {
    abstract fun favoriteDao(): FavoriteDao
    abstract fun recentPlayDao(): RecentPlayDao
    abstract fun localPlaylistDao(): LocalPlaylistDao
    abstract fun pluginDao(): PluginDao

    companion object {
        @Volatile private var INSTANCE: CeruDatabase? = null

        /**
         * The second null check inside the lock stops two threads that both saw null from each
         * building a database.
         */
        fun getInstance(context: Context): CeruDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    CeruDatabase::class.java,
                    "ixbefen_tv.db"
                )
                .fallbackToDestructiveMigration()
                .build()
                .also { INSTANCE = it }
            }
    }
}
