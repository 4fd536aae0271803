/*
 * Holds process-wide music state in a singleton: a presenter, the audio and favorite lists, and a
 * list index that starts at 1.
 */
package com.valdetra.launcher8

import androidx.lifecycle.MutableLiveData
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.service.MediaPresenter

object MusicEntry {
    var musicPresenter: MediaPresenter? = null
    val musicListIndex = MutableLiveData<Int>().apply { value = 1 }
    var allAudios: List<MediaSource>? = null
    var favorites: List<MediaSource>? = null
}
