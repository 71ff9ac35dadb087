/*
 * Keeps the TV settings in a private SharedPreferences file and mirrors them in an observable
 * StateFlow. Storage is read once, at construction. After that, each setter writes its key with
 * apply() and then publishes a copy of the state with that one field changed, so storage and flow
 * stay aligned only while changes go through these setters. The cycle and toggle methods compute
 * the next value from the current state and pass it to the matching setter.
 */
package com.ixbefen.tv.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppSettingsRepository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("ceru_tv_settings", Context.MODE_PRIVATE)
    /**
     * load() runs while this initializer executes, so prefs must stay declared above it, because
     * property initializers run in source order.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<TvSettingsState> = _state.asStateFlow()

    private fun load(): TvSettingsState {
        val storedMode = prefs.getString("visual_mode", null)
        // A stored visual_mode string takes precedence, even an unrecognised one, which fromKey
        // turns into CINEMA. The legacy boolean is read only when visual_mode was never written.
        val mode = when {
            storedMode != null -> VisualMode.fromKey(storedMode)
            // 兼容迁移：旧版本明确开启「性能模式」则迁移到性能档
            prefs.getBoolean("performance_mode", false) -> VisualMode.PERFORMANCE
            // 未曾选择：默认旗舰炫酷档
            else -> VisualMode.CINEMA
        }
        // Each fallback here equals the matching TvSettingsState default. The elvis after
        // getString covers its nullable return type.
        return TvSettingsState(
            preferredQuality = prefs.getString("quality", "320k") ?: "320k",
            lyricFontScale = prefs.getFloat("lyric_scale", 1.0f),
            autoCrossSourceMatch = prefs.getBoolean("cross_source", true),
            showTranslationLyrics = prefs.getBoolean("show_trans", true),
            autoResumeOnLaunch = prefs.getBoolean("auto_resume_on_launch", false),
            visualMode = mode,
            playerVisualStyle = PlayerVisualStyle.fromKey(prefs.getString("player_visual_style", null)),
            discoverSource = prefs.getString("discover_source", "wy") ?: "wy",
        )
    }

    fun setPreferredQuality(quality: String) {
        // apply() writes to disk asynchronously, so the flow is updated without waiting for the
        // write to finish.
        prefs.edit().putString("quality", quality).apply()
        _state.value = _state.value.copy(preferredQuality = quality)
    }

    fun setLyricFontScale(scale: Float) {
        prefs.edit().putFloat("lyric_scale", scale).apply()
        _state.value = _state.value.copy(lyricFontScale = scale)
    }

    fun setAutoCrossSourceMatch(enabled: Boolean) {
        prefs.edit().putBoolean("cross_source", enabled).apply()
        _state.value = _state.value.copy(autoCrossSourceMatch = enabled)
    }

    fun setShowTranslationLyrics(enabled: Boolean) {
        prefs.edit().putBoolean("show_trans", enabled).apply()
        _state.value = _state.value.copy(showTranslationLyrics = enabled)
    }

    fun setAutoResumeOnLaunch(enabled: Boolean) {
        prefs.edit().putBoolean("auto_resume_on_launch", enabled).apply()
        _state.value = _state.value.copy(autoResumeOnLaunch = enabled)
    }

    fun setVisualMode(mode: VisualMode) {
        // 同步写回旧键 performance_mode，保持兼容
        prefs.edit()
            .putString("visual_mode", mode.key)
            .putBoolean("performance_mode", mode == VisualMode.PERFORMANCE)
            .apply()
        _state.value = _state.value.copy(visualMode = mode)
    }

    /** 三档循环切换：性能 → 均衡 → 旗舰黑胶 → 性能 …… 返回切换后的档位 */
    fun cycleVisualMode(): VisualMode {
        // Example: from STANDARD this gives CINEMA, which is persisted, published and returned.
        val next = _state.value.visualMode.next()
        setVisualMode(next)
        return next
    }

    fun setPlayerVisualStyle(style: PlayerVisualStyle) {
        prefs.edit().putString("player_visual_style", style.key).apply()
        _state.value = _state.value.copy(playerVisualStyle = style)
    }

    fun togglePlayerVisualStyle(): PlayerVisualStyle {
        val next = _state.value.playerVisualStyle.toggle()
        setPlayerVisualStyle(next)
        return next
    }

    fun setDiscoverSource(sourceId: String) {
        // Normalises the id, so " WY " becomes "wy", and an empty or whitespace-only id falls back
        // to "wy".
        val safe = sourceId.trim().lowercase().ifBlank { "wy" }
        prefs.edit().putString("discover_source", safe).apply()
        _state.value = _state.value.copy(discoverSource = safe)
    }
}
