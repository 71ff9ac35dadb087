/*
 * Renders the primary pill button that submits a new playlist name from the shared dialog state.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixbefen.tv.ui.components.TvPillButton

@Composable
private fun LibraryScreenCreateButton(
    newPlaylistName: androidx.compose.runtime.MutableState<String>,
    onCreatePlaylist: (String) -> Unit,
    showCreateDialog: androidx.compose.runtime.MutableState<Boolean>,
) {
    TvPillButton(
        text = "创建",
        onClick =
            remember(onCreatePlaylist) {
                {
                    // The lambda reads .value at click time, so keying remember only on the
                    // callback still sees the latest name; blank or whitespace-only input changes
                    // nothing.
                    if (newPlaylistName.value.isNotBlank()) {
                        onCreatePlaylist(newPlaylistName.value.trim())
                        newPlaylistName.value = ""
                        showCreateDialog.value = false
                    }
                }
            },
        isPrimary = true,
    )
}
