/*
 * Describes a plugin listing with its download URL and fallback URLs, and derives a short badge
 * label from the id.
 */
package com.ixbefen.tv.data.model

data class MarketPluginItem(
    val id: String,
    val name: String,
    val version: String,
    val file: String,
    val description: String,
    val author: String,
    val category: String,
    val format: String = "ceru_v2",
    val qualities: List<String> = listOf("128k", "320k", "flac"),
    val downloadUrl: String,
    val fallbackUrls: List<String> = emptyList()
) {
    /**
     * Checks run in order, case-insensitively, so the first matching substring wins; otherwise the
     * name's first character is uppercased, giving an empty string for an empty name.
     */
    fun monogram(): String = when {
        // An id holding both qq and dj skips Q and falls through to the later checks.
        id.contains("qq", ignoreCase = true) && !id.contains("dj", ignoreCase = true) -> "Q"
        id.contains("kuwo", ignoreCase = true) -> "KW"
        id.contains("netease", ignoreCase = true) -> "云"
        id.contains("kugou", ignoreCase = true) -> "K"
        id.contains("migu", ignoreCase = true) -> "M"
        id.contains("qishui", ignoreCase = true) -> "汽"
        id.contains("apple", ignoreCase = true) -> "A"
        id.contains("bilibili", ignoreCase = true) -> "B"
        else -> name.take(1).uppercase()
    }
}
