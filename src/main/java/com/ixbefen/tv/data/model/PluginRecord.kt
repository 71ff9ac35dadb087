/*
 * Stored plugin entry that pairs its metadata with the plugin code, enabled and active flags, an
 * optional source URL and the time it was added; lastError defaults to null.
 */
package com.ixbefen.tv.data.model

data class PluginRecord(
    val id: String,
    val name: String,
    val version: String,
    val author: String,
    val description: String,
    val format: String,
    val code: String,
    val sources: List<PluginSourceSpec>,
    val enabled: Boolean,
    val isActive: Boolean,
    val sourceUrl: String?,
    val addedAt: Long,
    val lastError: String? = null
)
