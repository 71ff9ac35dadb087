package com.ixbefen.tv.data.model

data class SongItem(
    val songmid: String,
    val source: String,
    val name: String,
    val singer: String,
    val albumName: String = "",
    val albumId: String = "",
    val interval: String = "00:00",
    val img: String = "",
    val hash: String = "",
    val types: List<QualityOption> = emptyList(),
    val directUrl: String? = null,
) {
    val uniqueKey: String
        get() = "${source}_${songmid}"

    fun sourceDisplayName(): String = formatMusicSourceLabel(source)
}
