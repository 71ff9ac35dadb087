package com.ixbefen.tv.update

/** One entry of the update feed (JSON fields of the same names). */
data class Release(
    val versionName: String,
    val versionCode: Long,
    val changelog: String,
    val apkUrl: String,
)
