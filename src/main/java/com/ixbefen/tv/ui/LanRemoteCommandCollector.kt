package com.ixbefen.tv.ui

import com.ixbefen.tv.server.RemoteCommand
import kotlinx.coroutines.flow.FlowCollector

private class LanRemoteCommandCollector(private val model: MainViewModel) : FlowCollector<RemoteCommand> {
    override suspend fun emit(command: RemoteCommand) {
        when (command) {
            is RemoteCommand.Search -> {
                // A pushed search closes the full player and switches to the search tab before the
                // keyword is set and the search runs.
                model._isFullPlayerOpen.value = false
                model._selectedTab.value = TvNavTab.SEARCH
                model.updateSearchKeyword(command.keyword)
                model.performSearch(command.keyword)
                model.showToast("已接收手机推送搜索：${command.keyword}")
            }
            RemoteCommand.TogglePlayPause -> model.playerController.togglePlayPause()
            RemoteCommand.Next -> model.playerController.next()
            RemoteCommand.Previous -> model.playerController.previous()
        }
    }
}
