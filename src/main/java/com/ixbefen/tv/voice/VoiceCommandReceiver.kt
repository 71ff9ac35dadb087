package com.ixbefen.tv.voice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixbefen.tv.IxbeFenTvApp
import com.ixbefen.tv.MainActivity

/**
 * 语音广播接收器。
 *
 * 分发规则：
 *   1. 播控动作（play/pause/next/prev/stop/toggle）→ 直接调用 PlayerController 方法。
 *   2. 播放/搜索关键词 → VoiceCommandBus.emit()，并拉起 MainActivity。
 *
 * 命令示例：
 * ```
 * # 语音点歌
 * adb shell am broadcast -a com.ixbefen.tv.VOICE_SEARCH --es keyword "晴天" --es artist "周杰伦" --ez autoPlay true
 *
 * # 指定音源
 * adb shell am broadcast -a com.ixbefen.tv.VOICE_SEARCH --es keyword "刚好遇见你" --es source wangyi --ez autoPlay true
 *
 * # 播控：播放/暂停/切歌（不拉主界面）
 * adb shell am broadcast -a com.ixbefen.tv.VOICE_CONTROL --es action pause
 * adb shell am broadcast -a com.ixbefen.tv.VOICE_CONTROL --es action next
 *
 * # 纯搜索（不自动播）
 * adb shell am broadcast -a com.ixbefen.tv.VOICE_SEARCH --es keyword "周杰伦" --ez autoPlay false
 * ```
 */
class VoiceCommandReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Broadcasts that parse to nothing are dropped.
        val command = VoiceCommandBus.parseIntent(intent) ?: return
        // If the application is not IxbeFenTvApp, or it has no playerController, control
        // commands do nothing.
        val app = context.applicationContext as? IxbeFenTvApp

        // Only togglePlayPause exists, so play and pause first check isPlaying to stay idempotent.
        // Here stop is handled as pause.
        when (command) {
            is VoiceCommand.Control -> {
                // 直接控制播放器，不拉起 Activity
                app?.playerController?.let { player ->
                    when (command.action) {
                        "play"   -> if (!player.state.value.isPlaying) player.togglePlayPause()
                        "pause", "stop" -> if (player.state.value.isPlaying) player.togglePlayPause()
                        "toggle" -> player.togglePlayPause()
                        "next"   -> player.next()
                        "prev"   -> player.previous()
                    }
                }
            }
            is VoiceCommand.PlayOrSearch -> {
                // Emitted before launching because the StateFlow keeps the pending command until
                // MainActivity consumes it.
                VoiceCommandBus.emit(command)
                // 唤起 MainActivity 并带上 FLAG_ACTIVITY_NEW_TASK，因为广播 context 可能是 Application。
                val launch = Intent(context, MainActivity::class.java).apply {
                    // CLEAR_TOP with SINGLE_TOP reuses an existing top MainActivity instead of
                    // stacking a new one.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                context.startActivity(launch)
            }
        }
    }
}
