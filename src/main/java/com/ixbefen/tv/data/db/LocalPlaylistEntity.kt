/*
 * One user playlist row; createdAt sets its place in the newest-first list.
 */
package com.ixbefen.tv.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_playlists")
data class LocalPlaylistEntity(
    @PrimaryKey val id: String,
    val name: String,
    val coverImg: String,
    val createdAt: Long
)
