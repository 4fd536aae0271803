// Stand-in for the media app's player services, com.valdetra.media.music.MusicService and
// com.valdetra.media.online.OnlineRadioService, which MediaPresenter binds to. There is one player
// per service in the process (a new application starts new ones). It holds the play list read from
// the media provider, the current item, the play state, the position (kept by the clock; nothing
// is decoded) and the play mode, and tells its bound clients. The online service "connects" a
// stream before it plays (online state LOADING, then PLAYING).
package com.valdetra.media.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.entities.RadioSource
import com.valdetra.media.player.IPlayer
import com.valdetra.media.player.PlayMode
import com.valdetra.media.provider.MediaProvider
import com.valdetra.media.provider.MediaProviderUtils

class ServicePlayer private constructor(
    private val context: Context,
    private val online: Boolean,
) : IPlayer {

    companion object {
        const val MUSIC_SERVICE = "com.valdetra.media.music.MusicService"
        const val ONLINE_SERVICE = "com.valdetra.media.online.OnlineRadioService"

        /** List ids a play request may name besides the provider's lists 1 and 8. */
        const val LIST_ALL_AUDIOS = 2
        const val LIST_FAVORITES = 3

        private val players = HashMap<String, ServicePlayer>()

        /** The player of the service class [serviceName] in this application. */
        @JvmStatic
        fun forService(context: Context, serviceName: String): IPlayer {
            val app = context.applicationContext
            players[serviceName]?.takeIf { it.context === app }?.let { return it }
            val player = when (serviceName) {
                MUSIC_SERVICE -> ServicePlayer(app, online = false)
                ONLINE_SERVICE -> ServicePlayer(app, online = true)
                else -> throw IllegalArgumentException("No such service: $serviceName")
            }
            players[serviceName] = player
            return player
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private val clients = mutableListOf<IPlayer.Client>()
    private var queue: List<MediaSource> = emptyList()
    private var index = -1

    /** Position at [startedAt] while playing, the position itself while not. */
    private var basePosition = 0
    private var startedAt = 0L

    override val playingSong: MediaSource?
        get() = queue.getOrNull(index)
    override var isPlaying = false
        private set
    override var playMode = PlayMode.LIST
        private set
    override var onlineState = IPlayer.ONLINE_IDLE
        private set

    override val position: Int
        get() {
            val pos = if (isPlaying) basePosition + (SystemClock.uptimeMillis() - startedAt).toInt() else basePosition
            return playingSong?.duration?.let { minOf(pos, it) } ?: pos
        }

    private val completion = Runnable { onCompletion() }

    /** The stream has connected. */
    private val connected = Runnable {
        onlineState = IPlayer.ONLINE_PLAYING
        startClock()
        notifyOnline()
        notifyState()
    }

    override fun play() {
        if (isPlaying || onlineState == IPlayer.ONLINE_LOADING) return
        if (playingSong == null) {
            queue = load(if (online) MediaProvider.LIST_ONLINE else MediaProvider.LIST_MUSIC)
            index = if (queue.isEmpty()) -1 else 0
            basePosition = 0
        }
        if (playingSong == null) return
        if (online) {
            onlineState = IPlayer.ONLINE_LOADING
            notifyOnline()
            handler.post(connected)
        } else {
            startClock()
            notifyState()
        }
    }

    override fun pause() {
        handler.removeCallbacks(connected)
        val wasLoading = onlineState == IPlayer.ONLINE_LOADING
        if (!isPlaying && !wasLoading) return
        stopClock()
        if (online) {
            onlineState = IPlayer.ONLINE_IDLE
            notifyOnline()
        }
        notifyState()
    }

    override fun next() {
        if (queue.isEmpty()) return
        select(if (playMode == PlayMode.SHUFFLE) randomIndex() else (index + 1) % queue.size)
    }

    override fun prev() {
        if (queue.isEmpty()) return
        select(if (playMode == PlayMode.SHUFFLE) randomIndex() else (index - 1 + queue.size) % queue.size)
    }

    override fun seekTo(position: Int) {
        basePosition = playingSong?.duration?.let { position.coerceIn(0, it) } ?: maxOf(position, 0)
        if (isPlaying) startClock()
    }

    override fun nextPlayMode() {
        playMode = playMode.next()
        clients.toList().forEach { it.onPlayModeChanged(playMode) }
    }

    override fun playPlayListWithId(listId: Int, id: Long) {
        val list = load(listId)
        val at = list.indexOfFirst { it.id == id }
        if (at < 0) return
        queue = list
        select(at)
    }

    override fun addClient(client: IPlayer.Client) {
        if (!clients.contains(client)) clients.add(client)
    }

    override fun removeClient(client: IPlayer.Client) {
        clients.remove(client)
    }

    private fun load(listId: Int): List<MediaSource> {
        val resolver = context.contentResolver
        return when (listId) {
            MediaProvider.LIST_ONLINE -> MediaProviderUtils.playListRadios(resolver)
            LIST_ALL_AUDIOS -> MediaProviderUtils.allAudios(resolver)
            LIST_FAVORITES -> MediaProviderUtils.favoriteAudios(resolver)
            else -> MediaProviderUtils.playListAudios(resolver)
        }
    }

    /** Starts item [at] of the queue from its beginning. */
    private fun select(at: Int) {
        handler.removeCallbacks(connected)
        stopClock()
        index = at
        basePosition = 0
        onlineState = IPlayer.ONLINE_IDLE
        play()
    }

    private fun randomIndex(): Int =
        if (queue.size < 2) index.coerceAtLeast(0)
        else (queue.indices - index).random()

    private fun startClock() {
        isPlaying = true
        startedAt = SystemClock.uptimeMillis()
        handler.removeCallbacks(completion)
        playingSong?.duration?.let { handler.postDelayed(completion, (it - basePosition).toLong().coerceAtLeast(0)) }
    }

    private fun stopClock() {
        basePosition = position
        isPlaying = false
        handler.removeCallbacks(completion)
    }

    /** The current item has played to its end. */
    private fun onCompletion() {
        when {
            playMode == PlayMode.SINGLE -> select(index)
            playMode == PlayMode.SHUFFLE -> select(randomIndex())
            index + 1 < queue.size -> select(index + 1)
            playMode == PlayMode.LOOP -> select(0)
            else -> {
                // The end of the list: stop, ready to start the last item again.
                stopClock()
                basePosition = 0
                notifyState()
            }
        }
    }

    private fun notifyState() {
        val song = playingSong
        clients.toList().forEach { it.onPlayStateChanged(isPlaying, song) }
    }

    private fun notifyOnline() {
        val source = playingSong as? RadioSource
        clients.toList().forEach { it.onOnlineChanged(source, onlineState) }
    }
}
