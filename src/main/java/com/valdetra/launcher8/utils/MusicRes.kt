/*
 * Supplies album-art bitmaps for the launcher's media widgets. Song covers come from the icon
 * cache, or else from a random fallback icon, rounded to the widget's size and corner radius. A
 * Bluetooth icon is also pushed to registered listeners: changes in BluetoothModel post a
 * debounced Runnable on the handler, which runs handleBtMusic on a one-at-a-time IO dispatcher.
 * The chosen bitmap is kept in btMusicIcon and delivered on the main thread to every listener. The
 * instance must be created with initialize before require is called.
 */
package com.valdetra.launcher8.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.util.Log

import com.valdetra.launcher8.IconCache
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.utils.BitmapUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch

import qin.skin.SkinCore

class MusicRes private constructor(
    val mContext: Context,
    val handler: Handler,
) {

    companion object {


        private var me: MusicRes? = null

        /**
         * Only the first call creates the instance; later calls return it and ignore their
         * arguments, so the first handler is the one the observers post to. The application
         * context is kept rather than the given one.
         */
        fun initialize(context: Context, handler: Handler): MusicRes {
            if (me == null) {
                me = MusicRes(context.applicationContext, handler)
            }
            return me!!
        }

        /**
         * Throws NullPointerException if initialize has not run yet.
         */
        fun require(): MusicRes {
            return me!!
        }
    }

    private val mRes = mContext.resources

    /**
     * Looked up by song path, or by "NULL" when there is no song, in handleMusic and
     * handleMusicRound.
     */
    internal val iconCache = IconCache()
    private var mSkinCore: SkinCore = SkinCore.skinCore()
    private val bluetoothModel: BluetoothModel by lazy {
        LauncherApplication.me.viewModelProvider.get(BluetoothModel::class.java)
    }

    /**
     * Kept free of duplicates by addUpdateBtAvIconHandler and iterated on the main thread when a
     * new Bluetooth icon is ready.
     */
    private val mUpdateBtAvIcons = mutableListOf<LauncherApplication.UpdateIcon>()
    /**
     * Last icon chosen by handleBtMusic, replayed to each newly added listener.
     */
    private var btMusicIcon: Bitmap? = null
    /**
     * Built once from the skin's default drawable and then reused on later refreshes.
     */
    private var defBmp: Bitmap? = null

    /**
     * The work runs on the IO dispatcher because it may decode an image file; one refresh at a
     * time, in the order they were posted, so the last change's icon is delivered last.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val btDispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * A single Runnable instance lets removeCallbacks cancel a pending post before the next one is
     * made.
     */
    private val handleBt = Runnable {
        CoroutineScope(btDispatcher).launch {
            handleBtMusic()
        }
    }

    init {
        // Each change cancels any pending run and posts again in 200 ms, so a burst of changes
        // produces a single refresh after the last one.
        bluetoothModel.trackChanged.observeForever {
            handler.removeCallbacks(handleBt)
            handler.postDelayed(handleBt, 200)
        }
        bluetoothModel.bluetoothState.observeForever {
            // In multi-device mode this observer does nothing; isA2dpConnected changes trigger the
            // refresh instead.
            if (bluetoothModel.isMultiDevice.value == true) {
                return@observeForever
            }
            // Only state values 2 and 0 schedule a refresh.
            if (arrayOf(2, 0).contains(it)) {
                handler.removeCallbacks(handleBt)
                handler.postDelayed(handleBt, 200)
            }
        }
        bluetoothModel.isA2dpConnected.observeForever {
            if (bluetoothModel.isMultiDevice.value == true) {
                handler.removeCallbacks(handleBt)
                handler.postDelayed(handleBt, 200)
            }
        }
    }

    /**
     * Chooses the icon in order: the rounded default while isAd2dpConnecting is false, then the
     * image file at iconPath, then a random icon keyed by the artist. If every step yields null,
     * no listener is called and btMusicIcon stays null.
     */
    private fun handleBtMusic() {
        Log.e(
            "BT",
            " a2dp state: ${bluetoothModel.isAd2dpConnecting} icon path: ${bluetoothModel.iconPath.value}"
        )
        if (!bluetoothModel.isAd2dpConnecting) {
            if (defBmp == null) {
                val drawable = mSkinCore.skinDelegate.getDrawable(
                    "btav_icon_def",
                    "drawable",
                    R.drawable.btav_icon_def
                )
                // If the skin returns a non-bitmap drawable, defBmp stays null, so the file path
                // is tried and the default is attempted again on the next refresh.
                if (drawable != null && drawable is BitmapDrawable) {
                    defBmp = drawable.bitmap?.let {
                        BitmapUtils.filletBitmap(
                            it,
                            musicRandom.fixWidth,
                            musicRandom.fixHeight,
                            musicRandom.mRadius,
                            false
                        )
                    }
                }
            }
            btMusicIcon = defBmp
        } else {
            btMusicIcon = null
        }
        if (btMusicIcon == null) {
            // A null path counts as empty, which skips decoding.
            val iconPath: String = bluetoothModel.iconPath.value ?: ""
            if (iconPath.isNotEmpty()) {
                val bmp = BitmapFactory.decodeFile(iconPath)
                if (bmp != null) {
                    btMusicIcon = BitmapUtils.filletBitmap(
                        bmp,
                        musicRandom.fixWidth,
                        musicRandom.fixHeight,
                        musicRandom.mRadius
                    )
                }
            }
        }
        if (btMusicIcon == null) {
            // A missing artist is passed as an empty key.
            btMusicIcon = musicRandom.getIcon(bluetoothModel.artist.value ?: "")
        }
        btMusicIcon?.let { bmp ->
            CoroutineScope(Dispatchers.Main).launch {
                mUpdateBtAvIcons.forEach {
                    it.onUpdate(bmp)
                }
            }
        }
    }

    /**
     * Created on first use. Width and height come from the same dimension, so the icons are
     * square. The round variant differs only in its corner-radius dimension.
     */
    private val musicRandom: RandomIconCache by lazy {
        RandomIconCache(
            "music_icon_0",
            10,
            0,
            mRes.getDimension(R.dimen.style_media_widget_icon_size),
            mRes.getDimension(R.dimen.style_media_widget_icon_size),
            mRes.getDimension(R.dimen.auto_style_host_card_radius)
        )
    }

    private val musicRandomRound: RandomIconCache by lazy {
        RandomIconCache(
            "music_icon_0",
            10,
            0,
            mRes.getDimension(R.dimen.style_media_widget_icon_size),
            mRes.getDimension(R.dimen.style_media_widget_icon_size),
            mRes.getDimension(R.dimen.auto_style_host_card_radius_round)
        )
    }

    /**
     * The default "NULL" matches the key handleMusic uses when there is no song.
     */
    fun getRandomMusic(key: String = "NULL"): Bitmap? {
        return musicRandom.getIcon(key)
    }

    fun getRandomMusicRound(key: String = "NULL"): Bitmap? {
        return musicRandomRound.getIcon(key)
    }

    /**
     * The favourite check reads the whole favourites list on each call. A cached cover is rounded
     * to musicRandom's size; otherwise a random icon keyed by the song path is used. The callback
     * runs on the main thread only when a bitmap exists, so a null bitmap also means isFavorite is
     * never delivered.
     */
    fun handleMusic(
        song: MediaSource? = null,
        callback: ((isFavorite: Boolean, bitmap: Bitmap?) -> Unit)? = null,
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val key = song?.path ?: "NULL"
            val isFavorite =
                song?.let {
                    MediaProviderUtils.favoriteAudios(mContext.contentResolver).contains(it)
                } ?: false
            var bmp = iconCache[key]?.let {
                BitmapUtils.filletBitmap(
                    it,
                    musicRandom.fixWidth,
                    musicRandom.fixHeight,
                    musicRandom.mRadius,
                    false
                )
            }
            if (bmp == null) {
                bmp = musicRandom.getIcon(key)
            }
            bmp?.let {
                CoroutineScope(Dispatchers.Main).launch {
                    callback?.invoke(isFavorite, it)
                }
            }
        }
    }

    /**
     * Same steps as handleMusic, but sized and rounded by musicRandomRound.
     */
    fun handleMusicRound(
        song: MediaSource? = null,
        callback: ((isFavorite: Boolean, bitmap: Bitmap?) -> Unit)? = null,
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val key = song?.path ?: "NULL"
            val isFavorite =
                song?.let {
                    MediaProviderUtils.favoriteAudios(mContext.contentResolver).contains(it)
                } ?: false
            var bmp = iconCache[key]?.let {
                BitmapUtils.filletBitmap(
                    it,
                    musicRandomRound.fixWidth,
                    musicRandomRound.fixHeight,
                    musicRandomRound.mRadius,
                    false
                )
            }
            if (bmp == null) {
                bmp = musicRandomRound.getIcon(key)
            }
            bmp?.let {
                CoroutineScope(Dispatchers.Main).launch {
                    callback?.invoke(isFavorite, it)
                }
            }
        }
    }

    /**
     * A new listener immediately receives the current Bluetooth icon if one exists. Re-adding a
     * registered listener does nothing.
     */
    fun addUpdateBtAvIconHandler(updateIcon: LauncherApplication.UpdateIcon) {
        if (!mUpdateBtAvIcons.contains(updateIcon)) {
            mUpdateBtAvIcons.add(updateIcon)
            btMusicIcon?.let {
                CoroutineScope(Dispatchers.Main).launch {
                    updateIcon.onUpdate(it)
                }
            }
        }
    }

    fun removeUpdateBtAvIconHandler(updateIcon: LauncherApplication.UpdateIcon) {
        if (mUpdateBtAvIcons.contains(updateIcon)) {
            mUpdateBtAvIcons.remove(updateIcon)
        }
    }
}
