/*
 * Holds one playlist listing; source defaults to wy and isChart to false.
 */
package com.ixbefen.tv.data.model

data class PlaylistSummary(
    val id: String,
    val name: String,
    val img: String,
    val author: String = "",
    val playCount: String = "",
    val trackCount: Int = 0,
    val description: String = "",
    val source: String = "wy",
    val isChart: Boolean = false
)
