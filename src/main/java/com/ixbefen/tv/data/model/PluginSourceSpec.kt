/*
 * One source a plugin offers, whose quality list defaults to 128k, 320k and flac.
 */
package com.ixbefen.tv.data.model

data class PluginSourceSpec(
    val sourceId: String,
    val name: String,
    val qualities: List<String> = listOf("128k", "320k", "flac")
)
