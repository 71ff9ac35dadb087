/*
 * Navigation tabs, each carrying its on-screen label; declaration order fixes each ordinal.
 */
package com.ixbefen.tv.ui

enum class TvNavTab(val label: String) {
    DISCOVER("发现"),
    SEARCH("搜索"),
    PLUGINS("插件中心"),
    LIBRARY("我的音乐"),
    SETTINGS("设置"),
}
