/*
 * Turns raw timed lyric text, plus an optional translation in the same format, into a time-sorted
 * list of lines with their translations. parse runs both inputs through parseToTimedList. That
 * step drops blank, metadata and brace-wrapped lines, then reads either word-timed lines
 * ("[start,duration]" followed by "(a,b,c)" groups) or lines carrying one or more "[mm:ss.fff]"
 * tags. Each lyric line takes the translation with the same millisecond timestamp, or else the
 * nearest-ordered one within 400 ms.
 */
package com.ixbefen.tv.sdk

import com.ixbefen.tv.data.model.LyricLine
import com.ixbefen.tv.data.model.LyricResult
import kotlin.math.abs

object LyricParser {
    private val TIME_TAG_REGEX = Regex("""\[(\d{1,3}):(\d{1,2})(?:\.(\d{1,3}))?]""")
    private val YRC_LINE_REGEX = Regex("""^\[(\d+),\d+]""")
    private val YRC_WORD_REGEX = Regex("""\(\d+,\d+,\d+\)""")
    private val META_TAG_REGEX = Regex("""^\[(ti|ar|al|by|offset|re|ve):.*]$""", RegexOption.IGNORE_CASE)

    fun parse(rawLyric: String?, rawTranslation: String? = null): LyricResult {
        if (rawLyric.isNullOrBlank()) return LyricResult()

        val lyricLines = parseToTimedList(rawLyric)
        val translationMap = if (rawTranslation.isNullOrBlank()) {
            emptyMap()
        } else {
            // If two translation lines share a timestamp, associateBy keeps the later one. The map
            // keeps ascending-time order, so the 400 ms fallback picks the earliest match.
            parseToTimedList(rawTranslation).associateBy { it.first }
        }

        val parsedLines = lyricLines.map { (time, text) ->
            var translation = translationMap[time]?.second
            if (translation == null) {
                // Fall back to the first translation line within 400 ms of this lyric line
                translation = translationMap.entries
                    .firstOrNull { abs(it.key - time) <= 400L }
                    ?.value
                    ?.second
            }
            LyricLine(
                timeMs = time,
                text = text,
                translation = translation?.takeIf { it.isNotBlank() && it != text }
            )
        }.sortedBy { it.timeMs }

        return LyricResult(rawLyric, rawTranslation.orEmpty(), parsedLines)
    }

    private fun parseToTimedList(raw: String): List<Pair<Long, String>> {
        val lines = mutableListOf<Pair<Long, String>>()
        raw.replace("\r\n", "\n").replace("\r", "\n").split("\n").forEach { line ->
            val text = line.trim()
            if (text.isEmpty() || META_TAG_REGEX.matches(text) || text.startsWith("{") && text.endsWith("}")) {
                return@forEach
            }

            val yrcMatch = YRC_LINE_REGEX.find(text)
            // Requiring "(" means a bare "[start,duration]" line without word groups falls through
            // to the time-tag path, where it has no colon and is skipped.
            if (yrcMatch != null && text.contains("(")) {
                val time = yrcMatch.groupValues[1].toLongOrNull()
                if (time != null) {
                    val content = text.removeRange(yrcMatch.range)
                    val lyricText = YRC_WORD_REGEX.replace(content, "").trim()
                    if (lyricText.isNotEmpty()) lines += time to lyricText
                }
                return@forEach
            }

            val matches = TIME_TAG_REGEX.findAll(text).toList()
            if (matches.isEmpty()) return@forEach
            // Every tag on a line shares one text, so "[00:12.50][01:03.00]Hi" yields two entries.
            val lyricText = text.replace(TIME_TAG_REGEX, "").trim()
            if (lyricText.isEmpty()) return@forEach

            matches.forEach { match ->
                val minutes = match.groupValues[1].toLongOrNull() ?: 0L
                val seconds = match.groupValues[2].toLongOrNull() ?: 0L
                val fractionStr = match.groupValues[3]
                // The fraction is scaled by its digit count, so ".5", ".50" and ".500" all become
                // 500 ms.
                val fractionMs = when (fractionStr.length) {
                    0 -> 0L
                    1 -> (fractionStr.toLongOrNull() ?: 0L) * 100L
                    2 -> (fractionStr.toLongOrNull() ?: 0L) * 10L
                    else -> fractionStr.take(3).toLongOrNull() ?: 0L
                }
                // For example, "[01:02.34]" gives 60000 + 2000 + 340 = 62340 ms.
                lines += (minutes * 60_000L + seconds * 1_000L + fractionMs) to lyricText
            }
        }
        return lines.sortedBy { it.first }
    }
}
