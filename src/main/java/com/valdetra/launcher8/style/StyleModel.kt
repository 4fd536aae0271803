/*
 * Shared LiveData flags: pipWindowShowing starts true and pipOverlayShowing false; StyleHost reads
 * the first.
 */
package com.valdetra.launcher8.style

import androidx.lifecycle.MutableLiveData

object StyleModel {
    val pipWindowShowing = MutableLiveData<Boolean>().apply { value = true }
    val pipOverlayShowing = MutableLiveData<Boolean>().apply { value = false }
}
