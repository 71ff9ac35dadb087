/*
 * Player visual styles with stored keys: toggle swaps the two, and fromKey returns VINYL for null
 * or unknown keys.
 */
package com.ixbefen.tv.data

enum class PlayerVisualStyle(val key: String, val label: String) {
    VINYL("vinyl", "黑胶唱片"),
    COVER("cover", "沉浸封面");

    fun toggle(): PlayerVisualStyle = if (this == VINYL) COVER else VINYL

    companion object {
        fun fromKey(key: String?): PlayerVisualStyle = values().firstOrNull { it.key == key } ?: VINYL
    }
}
