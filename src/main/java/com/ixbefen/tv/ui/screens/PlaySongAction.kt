/*
 * Holds one song, a search state and a play callback, and on each no-argument call passes the song
 * and the state's results.
 */
package com.ixbefen.tv.ui.screens

import com.ixbefen.tv.data.model.SongItem
import com.ixbefen.tv.ui.SearchUiState

internal class PlaySongAction(
    private val onPlaySong: (SongItem, List<SongItem>) -> Unit,
    private val song: SongItem,
    private val state: SearchUiState,
) : Function0<Unit> {
    override fun invoke() {
        // state.results is read at call time, not when the action is built.
        onPlaySong(song, state.results)
    }
}
