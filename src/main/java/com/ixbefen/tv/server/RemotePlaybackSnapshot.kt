package com.ixbefen.tv.server

import com.google.gson.annotations.SerializedName

/** Now-playing state for GET /api/remote/status; the phone console reads the singer as `artist`. */
data class RemotePlaybackSnapshot(
    val title: String,
    @SerializedName("artist") val singer: String,
    val isPlaying: Boolean,
    val quality: String
)
