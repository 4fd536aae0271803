// Stand-in for the media app's client-side presenter: binds by service class name
// ("com.valdetra.media.music.MusicService", "com.valdetra.media.online.OnlineRadioService") to the
// media app's player (here the in-process ServicePlayer) and offers its controls, state and
// listeners to the launcher. Binding completes asynchronously on the main thread, as a service
// connection does; until then the presenter reports nothing and ignores commands.
package com.valdetra.media.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.valdetra.media.entities.MediaSource;
import com.valdetra.media.entities.RadioSource;
import com.valdetra.media.player.IPlayer;
import com.valdetra.media.player.PlayMode;

import java.util.ArrayList;
import java.util.List;

public class MediaPresenter {

    public interface OnPlayStateChangedListener {
        void onChanged(boolean isPlaying, MediaSource song);
    }

    public interface OnPlayModeChangedListener {
        void onChanged(PlayMode mode);
    }

    /** Position and length of the playing item, in milliseconds. */
    public interface OnPlayProgressChangedListener {
        void onChanged(int progress, int duration);
    }

    public interface OnConnectionStateChangeListener {
        void onConnectionStateChanged(boolean connected);
    }

    private static final long PROGRESS_INTERVAL = 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IPlayer player;
    private boolean bound;
    private boolean progressEnabled;

    private final List<OnPlayStateChangedListener> stateListeners = new ArrayList<>();
    private final List<OnPlayModeChangedListener> modeListeners = new ArrayList<>();
    private final List<OnPlayProgressChangedListener> progressListeners = new ArrayList<>();
    private final List<OnConnectionStateChangeListener> connectionListeners = new ArrayList<>();
    private final List<IPlayer.OnlineCallback> onlineCallbacks = new ArrayList<>();

    private final IPlayer.Client client = new IPlayer.Client() {
        @Override
        public void onPlayStateChanged(boolean isPlaying, MediaSource song) {
            for (OnPlayStateChangedListener l : new ArrayList<>(stateListeners)) l.onChanged(isPlaying, song);
        }

        @Override
        public void onPlayModeChanged(PlayMode mode) {
            for (OnPlayModeChangedListener l : new ArrayList<>(modeListeners)) l.onChanged(mode);
        }

        @Override
        public void onOnlineChanged(RadioSource source, int state) {
            for (IPlayer.OnlineCallback c : new ArrayList<>(onlineCallbacks)) c.onlineChanged(source, state);
        }
    };

    private final Runnable connect = this::onConnected;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            dispatchProgress();
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public MediaPresenter(Context context, String serviceName) {
        this(context, serviceName, null, null, null);
    }

    /** Also wires clicks on [playPause], [next] and [prev] (each may be null) to the player. */
    public MediaPresenter(Context context, String serviceName, View playPause, View next, View prev) {
        player = ServicePlayer.forService(context, serviceName);
        if (playPause != null) playPause.setOnClickListener(v -> {
            if (isPlaying() || getOnlineState() == IPlayer.ONLINE_LOADING) pause();
            else play();
        });
        if (next != null) next.setOnClickListener(v -> next());
        if (prev != null) prev.setOnClickListener(v -> prev());
        handler.post(connect);
    }

    /** The service connection is up: listeners hear the connection, then the player's state. */
    private void onConnected() {
        bound = true;
        player.addClient(client);
        for (OnConnectionStateChangeListener l : new ArrayList<>(connectionListeners)) l.onConnectionStateChanged(true);
        client.onPlayModeChanged(player.getPlayMode());
        client.onPlayStateChanged(player.isPlaying(), player.getPlayingSong());
        if (progressEnabled) startProgress();
    }

    public boolean isBound() {
        return bound;
    }

    public void unbind() {
        handler.removeCallbacks(connect);
        handler.removeCallbacks(progressTick);
        if (bound) player.removeClient(client);
        bound = false;
    }

    public boolean isPlaying() {
        return bound && player.isPlaying();
    }

    public MediaSource getPlayingSong() {
        return bound ? player.getPlayingSong() : null;
    }

    /** IPlayer.ONLINE_IDLE, ONLINE_LOADING (the stream is connecting) or ONLINE_PLAYING. */
    public int getOnlineState() {
        return bound ? player.getOnlineState() : IPlayer.ONLINE_IDLE;
    }

    public void play() {
        if (bound) player.play();
    }

    public void pause() {
        if (bound) player.pause();
    }

    public void next() {
        if (bound) player.next();
    }

    public void prev() {
        if (bound) player.prev();
    }

    public void seekTo(int position) {
        if (!bound) return;
        player.seekTo(position);
        dispatchProgress();
    }

    public void nextPlayMode() {
        if (bound) player.nextPlayMode();
    }

    /** Plays list [listId] (1 play list, 2 all audios, 3 favourites, 8 online) from item [id]. */
    public void playPlayListWithId(int listId, long id) {
        if (bound) player.playPlayListWithId(listId, id);
    }

    /** Progress callbacks about once a second while enabled. */
    public void enablePlayProgress(boolean enable) {
        progressEnabled = enable;
        handler.removeCallbacks(progressTick);
        if (enable && bound) startProgress();
    }

    private void startProgress() {
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    private void dispatchProgress() {
        MediaSource song = player.getPlayingSong();
        int duration = song != null && song.getDuration() != null ? song.getDuration() : 0;
        int progress = player.getPosition();
        for (OnPlayProgressChangedListener l : new ArrayList<>(progressListeners)) l.onChanged(progress, duration);
    }

    /** A listener added while bound hears the current state at once. */
    public void registerOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        if (stateListeners.contains(listener)) return;
        stateListeners.add(listener);
        if (bound) listener.onChanged(player.isPlaying(), player.getPlayingSong());
    }

    public void unregisterOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        stateListeners.remove(listener);
    }

    /** A listener added while bound hears the current mode at once. */
    public void registerOnPlayModeChangedListener(OnPlayModeChangedListener listener) {
        if (modeListeners.contains(listener)) return;
        modeListeners.add(listener);
        if (bound) listener.onChanged(player.getPlayMode());
    }

    public void unregisterOnPlayModeChangedListener(OnPlayModeChangedListener listener) {
        modeListeners.remove(listener);
    }

    public void registerOnPlayProgressChangedListener(OnPlayProgressChangedListener listener) {
        if (!progressListeners.contains(listener)) progressListeners.add(listener);
    }

    public void unregisterOnPlayProgressChangedListener(OnPlayProgressChangedListener listener) {
        progressListeners.remove(listener);
    }

    public void registerOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        if (!connectionListeners.contains(listener)) connectionListeners.add(listener);
    }

    public void unregisterOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        connectionListeners.remove(listener);
    }

    public void registerOnlineCallback(IPlayer.OnlineCallback callback) {
        if (!onlineCallbacks.contains(callback)) onlineCallbacks.add(callback);
    }

    public void unregisterOnlineCallback(IPlayer.OnlineCallback callback) {
        onlineCallbacks.remove(callback);
    }
}
