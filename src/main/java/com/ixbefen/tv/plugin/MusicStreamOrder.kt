/*
 * Ranks plugin records for one song, highest score first, so a record with a source matching the
 * song outranks every record without one.
 */
package com.ixbefen.tv.plugin

import com.ixbefen.tv.data.model.PluginRecord
import com.ixbefen.tv.data.model.SongItem

internal class MusicStreamOrder(private val song: SongItem) : Comparator<PluginRecord> {
    override fun compare(first: PluginRecord, second: PluginRecord): Int {
        return second.streamingPriorityScore(song).compareTo(first.streamingPriorityScore(song))
    }

    /**
     * Source ids match ignoring case; for example, matching and active scores 14, while active
     * ceru_v2 without a match scores 6.
     */
    private fun PluginRecord.streamingPriorityScore(song: SongItem): Int =
        (if (sources.any { it.sourceId.equals(song.source, ignoreCase = true) }) 10 else 0) +
        (if (isActive) 4 else 0) +
        (if (format == "ceru_v2") 2 else 0)
}
