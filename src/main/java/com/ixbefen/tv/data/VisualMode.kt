/*
 * Three visual modes, each with a persisted key, a full label, a short label and a description.
 * next() steps through them in a fixed cycle, and fromKey maps stored keys back to constants.
 */
package com.ixbefen.tv.data

/**
 * 三档视觉模式：
 * - PERFORMANCE：性能模式 —— 关闭所有动效/柔光/极光，最低 GPU 与内存占用
 * - STANDARD   ：均衡标准 —— 静态封面柔光 + 轻盈玻璃层次 + 丝滑焦点过渡
 * - CINEMA     ：旗舰炫酷 —— 封面取色流体极光、黑胶唱臂旋转、律动频谱、景深发光歌词
 */
enum class VisualMode(val key: String, val label: String, val shortLabel: String, val description: String) {
    PERFORMANCE(
        key = "performance",
        label = "性能模式（极速流畅）",
        shortLabel = "性能",
        description = "关闭所有动效、柔光与极光渲染，最低 GPU 与内存占用，适合老旧低配电视盒子",
    ),
    STANDARD(
        key = "standard",
        label = "均衡标准（流畅玻璃）",
        shortLabel = "标准",
        description = "静态封面柔光、轻盈玻璃层次与丝滑焦点过渡，主流电视与盒子流畅运行",
    ),
    CINEMA(
        key = "cinema",
        label = "旗舰炫酷（黑胶唱片）",
        shortLabel = "炫酷",
        description = "默认旗舰体验：封面实时取色流体极光 + 黑胶唱臂旋转 + 环形/底部律动频谱 + 景深发光歌词",
    );

    /**
     * The when is exhaustive over the enum, so a newly added constant fails to compile until it is
     * given a successor here.
     */
    fun next(): VisualMode = when (this) {
        PERFORMANCE -> STANDARD
        STANDARD -> CINEMA
        CINEMA -> PERFORMANCE
    }

    companion object {
        /**
         * The match on key is exact and case-sensitive, so null or any unmatched string, such as
         * "Cinema", yields CINEMA, the same default load() uses.
         */
        fun fromKey(key: String?): VisualMode = values().firstOrNull { it.key == key } ?: CINEMA
    }
}
