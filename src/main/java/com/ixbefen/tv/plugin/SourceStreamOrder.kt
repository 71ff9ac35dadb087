/*
 * Ranks plugin records highest score first, weighting the ceru_v2 format above active status.
 */
package com.ixbefen.tv.plugin

import com.ixbefen.tv.data.model.PluginRecord

internal class SourceStreamOrder : Comparator<PluginRecord> {
    override fun compare(first: PluginRecord, second: PluginRecord): Int {
        return second.streamingPriorityScore().compareTo(first.streamingPriorityScore())
    }

    /**
     * An inactive ceru_v2 record scores 4 and beats an active record of another format at 2; both
     * together score 6.
     */
    private fun PluginRecord.streamingPriorityScore(): Int =
        (if (format == "ceru_v2") 4 else 0) +
        (if (isActive) 2 else 0)
}
