package com.ixbefen.tv.ui.screens

import com.ixbefen.tv.data.model.SongItem

/**
 * Invokes [onPlaySong] with the captured song and the recent plays list.
 */
internal class DiscoverScreenPlaySongAction(
  private val onPlaySong: (SongItem, List<SongItem>) -> Unit,
  private val song: SongItem,
  private val recentPlays: List<SongItem>,
) : () -> Unit {
  /**
   * Passes the list reference captured at construction; it is not looked up again on click.
   */
  override fun invoke() {
    onPlaySong(song, recentPlays)
  }
}
