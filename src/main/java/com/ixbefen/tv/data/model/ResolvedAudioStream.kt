/*
 * A playable stream URL with its quality, request headers (empty by default) and the producing
 * plugin's name.
 */
package com.ixbefen.tv.data.model

data class ResolvedAudioStream(
    val url: String,
    val quality: String,
    val headers: Map<String, String> = emptyMap(),
    val pluginName: String = ""
)
