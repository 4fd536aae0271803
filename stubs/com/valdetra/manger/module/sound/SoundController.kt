// Stand-in for the car MCU service's sound controller: the car applies a command and reports the
// new state back through SoundModel.
package com.valdetra.manger.module.sound

import android.content.Context
import android.widget.Toast

class SoundController(private val context: Context, private val model: SoundModel) {

    fun volume(volume: Int) {
        model.mCurrentVol.postValue(volume)
    }

    private var volBar: Toast? = null

    /** Shows or hides the car's volume bar; here a toast with the current volume. */
    fun volBarUi(show: Boolean) {
        volBar?.cancel()
        volBar = null
        if (show) {
            volBar = Toast.makeText(context, "Volume ${model.mCurrentVol.value ?: 0}", Toast.LENGTH_SHORT)
                .apply { show() }
        }
    }
}
