/*
 * Turns voice intents and deep links into VoiceCommand values and keeps at most one pending
 * command for a consumer to pick up. parseIntent tries an atmusic or ixbefen URI first, then a
 * control word in the extras, then keyword and artist extras, and returns null if none match. emit
 * wraps a command with a fresh id from the shared counter and replaces whatever was pending.
 * consume clears it only when given the id currently held, so a consumer must keep the id it read.
 */
package com.ixbefen.tv.voice

import android.content.Intent
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 进程级的语音命令事件总线。
 *
 * 入口：
 *  - [VoiceCommandReceiver]：接广播 Intent，播控命令直接执行，点歌 / 搜索命令经本总线转发。
 *  - [VoiceSearchActivity]：解析启动 Intent 后经本总线转发，并拉起 MainActivity。
 *
 * 待处理命令保存在 [pending] 中，每条带自增 id；消费者处理完后调用 [consume]，
 * 只有 id 仍与当前命令一致时才会清空，因此同一 keyword 的重复点歌也能区分。
 */
object VoiceCommandBus {
    const val ACTION_GENERIC_MUSIC_SEARCH = "android.content.music.search.Action"

    /** 搜索广播；未显式指定 autoPlay 时默认不自动播放。 */
    const val ACTION_BROADCAST_SEARCH = "com.ixbefen.tv.VOICE_SEARCH"

    /** 点歌广播；未显式指定 autoPlay 时默认自动播放。 */
    const val ACTION_BROADCAST_PLAY = "com.ixbefen.tv.VOICE_PLAY"

    /** 播控指令 (extras: action = play | pause | stop | next | prev | toggle) */
    const val ACTION_BROADCAST_CONTROL = "com.ixbefen.tv.VOICE_CONTROL"

    const val ACTION_VOICE_SEARCH = "com.ixbefen.tv.action.VOICE_SEARCH"
    const val ACTION_VOICE_PLAY   = "com.ixbefen.tv.action.VOICE_PLAY"

    private val seq = AtomicLong(0L)
    private val _pending = MutableStateFlow<VoiceCommandEnvelope?>(null)
    val pending: StateFlow<VoiceCommandEnvelope?> = _pending.asStateFlow()

    fun emit(command: VoiceCommand) {
        // Ids start at 1 and rise on every call, so two identical commands still form unequal
        // envelopes and the StateFlow publishes both. A command that was never consumed is simply
        // overwritten.
        _pending.value = VoiceCommandEnvelope(seq.incrementAndGet(), command)
    }

    /** 消费者处理完命令后清空；id 不匹配 → 可能已被更新的命令覆盖，直接忽略。 */
    fun consume(id: Long) {
        // A stale id, from an envelope that a later emit already replaced, leaves the newer
        // command pending.
        if (_pending.value?.id == id) {
            _pending.value = null
        }
    }

    // ─── Intent → VoiceCommand 解析 ────────────────────────────────────────────

    fun parseIntent(intent: Intent?): VoiceCommand? {
        if (intent == null) return null
        val action = intent.action.orEmpty()
        val data = intent.data

        // 1. URL Scheme：atmusic://... | ixbefen://...
        if (data != null && (data.scheme.equals("atmusic", true) || data.scheme.equals("ixbefen", true))) {
            val host = data.host?.lowercase().orEmpty()
            // atmusic://control?action=pause
            if (host == "control" || host == "ctrl") {
                // If the action value does not normalize, parsing falls through, and a control URI
                // can still yield a search from its keyword parameters.
                val act = normalizeControlAction(data.getQueryParameter("action") ?: data.getQueryParameter("cmd"))
                if (act != null) return VoiceCommand.Control(act)
            }
            val keyword = listOf("keyword", "query", "q", "title", "song", "name").firstNonNull { data.getQueryParameter(it) }
            val artist  = listOf("artist", "singer").firstNonNull { data.getQueryParameter(it) }
            val merged  = combineKeywordAndArtist(keyword, artist)
            if (merged.isNotEmpty()) {
                val autoPlay = (data.getQueryParameter("autoPlay") ?: data.getQueryParameter("autoplay"))
                    ?.let { it.equals("true", true) || it == "1" } ?: !host.equals("search")
                val source = data.getQueryParameter("source").nonBlank()
                return VoiceCommand.PlayOrSearch(merged, autoPlay, source)
            }
        }

        // 2. 通用 extras：action/command/cmd/control + 关键词 / 歌手字段
        val rawAction = listOf("action", "command", "cmd", "control").firstNonNull { intent.getStringExtra(it) }
        // A control word wins over a keyword only on the control broadcast or when no keyword is
        // present. For example, action=next plus keyword=x on any other action becomes a search
        // for x.
        normalizeControlAction(rawAction)?.takeIf { action == ACTION_BROADCAST_CONTROL || extractRawKeyword(intent).isEmpty() }
            ?.let { return VoiceCommand.Control(it) }

        val keyword = extractRawKeyword(intent)
        if (keyword.isNotEmpty()) {
            val autoPlay = parseAutoPlay(intent, action)
            val source   = intent.getStringExtra("source").nonBlank()
            return VoiceCommand.PlayOrSearch(keyword, autoPlay, source)
        }

        return null
    }

    // ─── 内部拼装工具 ───────────────────────────────────────────────────────────

    private fun extractRawKeyword(intent: Intent): String {
        val text = listOf(
            "keyword", "query", "title", "song",
            "songName", "song_name", "name", "music", "word",
            "text", "key", "search", "q",
        ).firstNonNull { intent.getStringExtra(it) }
        val artist = listOf("artist", "singer", "author", "android.intent.extra.artist")
            .firstNonNull { intent.getStringExtra(it) }
        return combineKeywordAndArtist(text, artist)
    }

    private fun combineKeywordAndArtist(primary: String?, artist: String?): String {
        val p = primary.nonBlank()
        val a = artist.nonBlank()
        return when {
            // 歌名 + 歌手 → 拼接
            p != null && a != null && !p.contains(a, ignoreCase = true) -> "$a $p"
            p != null -> p
            a != null -> a
            else -> ""
        }
    }

    private fun parseAutoPlay(intent: Intent, action: String): Boolean {
        // 显式字段优先
        intent.extras?.let { extras ->
            listOf("autoPlay", "autoplay", "auto_play", "play").forEach { key ->
                if (extras.containsKey(key)) {
                    // The first key present decides the result, and a value of any other type,
                    // such as a Long, counts as true.
                    return when (val v = extras.get(key)) {
                        is Boolean -> v
                        is Int     -> v != 0
                        is String  -> v.equals("true", true) || v == "1"
                        else       -> true
                    }
                }
            }
        }
        // 点歌 Action 默认自动播放；纯搜索 Action 默认不自动播放
        return action !in setOf(ACTION_VOICE_SEARCH, ACTION_BROADCAST_SEARCH)
    }

    /**
     * Trims and lowercases the input and maps synonyms onto one of six canonical actions. It
     * returns null for anything else, including null input.
     */
    fun normalizeControlAction(raw: String?): String? = when (raw?.trim()?.lowercase()) {
        "play", "播放", "继续", "继续播放", "start", "resume" -> "play"
        "pause", "暂停", "暂停播放"             -> "pause"
        "toggle", "playpause", "播放暂停", "play_pause" -> "toggle"
        "stop", "停止", "停止播放"              -> "stop"
        "next", "skip", "下一曲", "下一首", "切歌" -> "next"
        "previous", "prev", "上一曲", "上一首"  -> "prev"
        else -> null
    }

    private fun String?.nonBlank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Looks keys up in list order and returns the first value that is non-empty after trimming, in
     * its trimmed form.
     */
    private inline fun List<String>.firstNonNull(selector: (String) -> String?): String? =
        firstNotNullOfOrNull { selector(it)?.trim()?.takeIf { v -> v.isNotEmpty() } }
}
