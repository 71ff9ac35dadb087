/*
 * Bundles the raw lyric and translation text with parsed lines, all defaulting to empty.
 */
package com.ixbefen.tv.data.model

data class LyricResult(
    val rawLyric: String = "",
    val rawTranslation: String = "",
    val lines: List<LyricLine> = emptyList()
)
