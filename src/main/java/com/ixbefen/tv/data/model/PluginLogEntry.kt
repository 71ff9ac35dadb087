/*
 * One log line from a plugin; its timestamp defaults to the epoch milliseconds at construction.
 */
package com.ixbefen.tv.data.model

data class PluginLogEntry(
    val timestamp: Long = System.currentTimeMillis(),
    val pluginName: String,
    val level: String,
    val message: String
)
