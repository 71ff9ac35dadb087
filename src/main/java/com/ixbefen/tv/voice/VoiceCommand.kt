package com.ixbefen.tv.voice

// =====================================================================================
//  语音点歌 / 播控接入说明
// =====================================================================================
//   1) 广播（VoiceCommandReceiver），Intent extras：
//       adb shell am broadcast \
//           -a com.ixbefen.tv.VOICE_SEARCH \
//           --es keyword "晴天" --es artist "周杰伦" --ez autoPlay true
//
//       adb shell am broadcast \
//           -a com.ixbefen.tv.VOICE_CONTROL \
//           --es action "pause"          # play|pause|stop|next|prev|toggle
//
//   2) URL Scheme（atmusic:// 或 ixbefen://）：
//       atmusic://search?q=晴天&source=wangyi&autoPlay=true
//       atmusic://control?action=pause
//
//  命令分两类：
//   - 播放 / 搜索 X：经 VoiceCommandBus 转交 MainActivity
//   - 暂停 / 播放 / 停止 / 下一曲 / 上一曲：由 VoiceCommandReceiver 直接调用 PlayerController
// =====================================================================================

/**
 * 语音命令（点歌 / 播控）。
 *
 *  PlayOrSearch 的 keyword 字段是搜索关键词（如 "周杰伦 晴天"，歌手与歌名可能已拼接），
 *  不做"播放"/"我要听"之类动作词的清洗。
 */
sealed interface VoiceCommand {
    /**
     * autoPlay defaults to true. A null preferredSource means no source was given; parseIntent
     * turns a blank source into null. The keyword is always trimmed and non-empty.
     */
    data class PlayOrSearch(
        val keyword: String,
        val autoPlay: Boolean = true,
        val preferredSource: String? = null,
    ) : VoiceCommand

    /**
     * When built by parseIntent, action is one of the canonical values from
     * normalizeControlAction. The receiver ignores any other string.
     */
    data class Control(
        val action: String, // play | pause | stop | next | prev | toggle
    ) : VoiceCommand
}
