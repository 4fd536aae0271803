/*
 * Content observer that, on each change notification, requeries the radio provider's local station
 * list and posts it into the owning RadioRes's mLocalAssert.
 */
package com.valdetra.launcher8.utils

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import com.valdetra.radio.provider.RadioProviderUtils

internal class LocalAssertObserver(private val owner: RadioRes, handler: Handler) :
    ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        val stations = RadioProviderUtils.queryLocalAssert(
            owner.mContext.contentResolver
        )
        owner.mLocalAssert.postValue(stations)
    }

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        // The base implementation forwards to the one-argument onChange, so notifications that
        // carry a URI still trigger the requery.
        super.onChange(selfChange, uri)
    }

}
