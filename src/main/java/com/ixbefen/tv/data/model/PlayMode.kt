/*
 * Lists playback order modes, each with its display label.
 */
package com.ixbefen.tv.data.model

enum class PlayMode(val label: String) {
    LIST_LOOP("列表循环"),
    SINGLE_LOOP("单曲循环"),
    SHUFFLE("随机播放")
}
