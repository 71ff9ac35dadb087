/*
 * Immutable snapshot of all TV settings, whose defaults equal the fallbacks used by
 * AppSettingsRepository.load. performanceMode and isCinemaMode are computed from visualMode on
 * each read, so STANDARD makes both false.
 */
package com.ixbefen.tv.data

data class TvSettingsState(
    val preferredQuality: String = "320k",
    val lyricFontScale: Float = 1.0f,
    val autoCrossSourceMatch: Boolean = true,
    val showTranslationLyrics: Boolean = true,
    val autoResumeOnLaunch: Boolean = false,
    val visualMode: VisualMode = VisualMode.CINEMA,
    val playerVisualStyle: PlayerVisualStyle = PlayerVisualStyle.VINYL,
    val discoverSource: String = "wy",
) {
    /** 当前是否为性能模式 */
    val performanceMode: Boolean get() = visualMode == VisualMode.PERFORMANCE

    /** 当前是否为旗舰炫酷档 */
    val isCinemaMode: Boolean get() = visualMode == VisualMode.CINEMA
}
