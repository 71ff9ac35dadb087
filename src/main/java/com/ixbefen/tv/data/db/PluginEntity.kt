/*
 * Stores one plugin per row of the Room table plugins, keyed by its string id, with its code,
 * JSON-encoded sources, two flags and optional source URL.
 */
package com.ixbefen.tv.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "plugins")
data class PluginEntity(
    @PrimaryKey val id: String,
    val name: String,
    val version: String,
    val author: String,
    val description: String,
    val format: String,
    val code: String,
    val sourcesJson: String,
    val enabled: Boolean,
    val isActive: Boolean,
    val sourceUrl: String?,
    val addedAt: Long,
)
