/*
 * Holds one timed lyric line, with an optional translation of its text.
 */
package com.ixbefen.tv.data.model

data class LyricLine(
    val timeMs: Long,
    val text: String,
    val translation: String? = null
)
