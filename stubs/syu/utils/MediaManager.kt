// Working replacement for the syu audio focus helper: asks the AudioManager for audio focus on behalf of
// one player (named by its tag in the log).
package syu.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.util.Log

class MediaManager private constructor(private val context: Context, private val tag: String) {

    private val audioManager by lazy { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    /** AudioManager.AUDIOFOCUS_REQUEST_GRANTED, _FAILED or _DELAYED. */
    fun requestAudioFocus(
        streamType: Int,
        durationHint: Int,
        listener: AudioManager.OnAudioFocusChangeListener
    ): Int {
        val request = AudioFocusRequest.Builder(durationHint)
            .setAudioAttributes(AudioAttributes.Builder().setLegacyStreamType(streamType).build())
            .setOnAudioFocusChangeListener(listener)
            .build()
        val result = audioManager.requestAudioFocus(request)
        Log.d("MediaManager", "$tag requests audio focus: $result")
        return result
    }

    companion object {
        fun createManager(context: Context, tag: String): MediaManager =
            MediaManager(context.applicationContext, tag)
    }
}
