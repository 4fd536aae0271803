// Working replacement for the media app's client library: the interface of the media app's
// player services (MusicService, OnlineRadioService) as the launcher's MediaPresenter uses it.
package com.valdetra.media.player

import com.valdetra.media.entities.MediaSource
import com.valdetra.media.entities.RadioSource

interface IPlayer {
    val playingSong: MediaSource?
    val isPlaying: Boolean
    val playMode: PlayMode
    /** Play position of the current item in milliseconds. */
    val position: Int
    /** One of the ONLINE_* states; stays ONLINE_IDLE for local audio. */
    val onlineState: Int

    fun play()
    fun pause()
    fun next()
    fun prev()
    fun seekTo(position: Int)
    fun nextPlayMode()

    /** Plays list [listId] (see MediaProviderUtils) from the item with row id [id]. */
    fun playPlayListWithId(listId: Int, id: Long)

    fun addClient(client: Client)
    fun removeClient(client: Client)

    /** What a bound client hears from the player. */
    interface Client {
        fun onPlayStateChanged(isPlaying: Boolean, song: MediaSource?)
        fun onPlayModeChanged(mode: PlayMode)
        fun onOnlineChanged(source: RadioSource?, state: Int)
    }

    /** Connection state of an online stream. */
    interface OnlineCallback {
        fun onlineChanged(source: RadioSource?, state: Int)
    }

    companion object {
        const val ONLINE_IDLE = 0
        /** The stream is connecting. */
        const val ONLINE_LOADING = 1
        const val ONLINE_PLAYING = 2
    }
}
