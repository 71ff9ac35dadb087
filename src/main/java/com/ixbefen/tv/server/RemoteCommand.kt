package com.ixbefen.tv.server

/** A command pushed from the phone console; LanPluginServer emits it on remoteCommands. */
sealed class RemoteCommand {
    data class Search(val keyword: String) : RemoteCommand()
    object TogglePlayPause : RemoteCommand()
    object Next : RemoteCommand()
    object Previous : RemoteCommand()
    object Play : RemoteCommand()
    object Pause : RemoteCommand()

    data class SetVolume(val percent: Int) : RemoteCommand() {
        fun normalizedPercent(): Int = percent.coerceIn(0, 100)
    }

    data class AdjustVolume(val direction: String) : RemoteCommand() {
        /** "up" raises the volume, "down" lowers it. */
        fun normalizedUp(): Boolean = direction.equals("up", ignoreCase = true)
    }
}
