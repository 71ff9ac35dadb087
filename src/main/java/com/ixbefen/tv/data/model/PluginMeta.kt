/*
 * Plugin metadata: descriptive fields, a format string and the sources the plugin declares.
 */
package com.ixbefen.tv.data.model

data class PluginMeta(
    val name: String,
    val version: String,
    val author: String,
    val description: String,
    val pluginFormat: String,
    val sources: List<PluginSourceSpec>
)
