/*
 * Maps a source id to a display label, falling back to a caller-given name for unknown ids.
 */
package com.ixbefen.tv.data.model

fun formatMusicSourceLabel(sourceId: String, fallbackName: String? = null): String {
    // Trims, lowercases and drops a leading ceru. prefix, so " Ceru.KW " matches kw.
    val normalized = sourceId.trim().lowercase().removePrefix("ceru.")
    // Unknown ids use a non-blank fallbackName minus any trailing 音乐, else the untrimmed sourceId
    // uppercased.
    return when (normalized) {
        "netease", "wy" -> "网易云"
        "qq", "tx" -> "QQ音乐"
        "kuwo", "kw" -> "酷我"
        "kugou", "kg" -> "酷狗"
        "migu", "mg" -> "咪咕"
        "qishui" -> "汽水音乐"
        "applemusic" -> "Apple Music"
        "ximalaya" -> "喜马拉雅"
        "missevan" -> "猫耳FM"
        "qingting" -> "蜻蜓FM"
        "y2002" -> "Y2002电音"
        "djduoduo" -> "DJ多多"
        "ddddj" -> "清风DJ"
        "82dj" -> "82DJ"
        "cctv" -> "CCTV听音"
        "qianqian" -> "千千音乐"
        "5sing" -> "5sing"
        "local" -> "本地"
        else -> fallbackName
            ?.takeIf { it.isNotBlank() }
            ?.removeSuffix("音乐")
            ?: sourceId.uppercase()
    }
}
