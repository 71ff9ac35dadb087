package com.ixbefen.tv.update

data class AppUpdateUiState(
    val availableUpdate: Release? = null,
    val showDialog: Boolean = false,
    val isDownloading: Boolean = false,
)
