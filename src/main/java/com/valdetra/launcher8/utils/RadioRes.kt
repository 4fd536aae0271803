/*
 * Process-wide holder that resolves cover bitmaps for broadcast radio stations and online radio
 * sources, and keeps an icon for the current frequency pushed to registered listeners.
 * Construction loads an optional skin package, reads the online playlist, starts watching the
 * radio model's frequency and registers a provider observer that fills mLocalAssert. Each handle
 * method runs a fallback chain on the IO dispatcher: a local station cover, then a skin drawable,
 * then a generated random icon. The first bitmap found goes to the caller's callback on the main
 * dispatcher. The plain and Round variants differ only in corner radius and in which icon cache
 * they use.
 */
package com.valdetra.launcher8.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import androidx.lifecycle.MutableLiveData
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.media.entities.RadioSource
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.radio.entities.RadioStation
import com.valdetra.radio.provider.RadioProviderUtils
import com.valdetra.utils.BitmapUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import qin.skin.Skin
import qin.skin.SkinCore
import qin.skin.SkinDelegate
import syu.utils.FileUtils

class RadioRes(val mContext: Context, val handler: Handler) {

    companion object {
        /**
         * Creates the instance on the first call from the application context; later calls ignore
         * their arguments and return the existing instance.
         */
        fun initialize(context: Context, handler: Handler): RadioRes {
            if (me == null) {
                me = RadioRes(context.applicationContext, handler)
            }
            return me!!
        }

        /**
         * Throws NullPointerException if initialize has not run yet.
         */
        fun require(): RadioRes {
            return me!!
        }

        private var me: RadioRes? = null
    }

    internal val mRes: Resources = mContext.resources
    /**
     * The init block observes mFreq, so this resolves during construction anyway.
     */
    private val radioModel: RadioModel by lazy {
        LauncherApplication.me.viewModelProvider.get(RadioModel::class.java)
    }


    private var mSkinCore: SkinCore? = SkinCore.skinCore()

    /**
     * Starts as an empty list, so handle lookups have a non-null value before the first observer
     * callback; the observer replaces it through postValue.
     */
    internal val mLocalAssert = MutableLiveData<List<RadioStation>>()
        .apply {
            value = arrayListOf()
        }

    /**
     * Last icon built for the current frequency; replayed to each newly added listener.
     */
    var mFreqIcon: Bitmap? = null
    val mUpdateFreqIcons = mutableListOf<LauncherApplication.UpdateIcon>()
    private var mOnlineStations: List<RadioSource>? = null
    /**
     * Reads the model's current frequency, using 8750 when it is null or zero, and builds its icon
     * on the IO dispatcher. The icon is stored in mFreqIcon and then handed to every registered
     * listener on the main dispatcher; a null icon notifies nobody.
     */
    private val updateFreqIcon = Runnable {
        var freq = radioModel.mFreq.value ?: 0
        if (freq == 0) freq = 8750
        CoroutineScope(Dispatchers.IO).launch {
            mFreqIcon = getRandomByFreq(freq.toString())
            CoroutineScope(Dispatchers.Main).launch {
                mFreqIcon?.let { bitmap ->
                    mUpdateFreqIcons.forEach {
                        it.onUpdate(bitmap)
                    }
                }
            }
        }
    }

    /**
     * Square icons with the card corner radius, used by handleRadio, handleOnline and the
     * frequency listener icon.
     */
    private val radioRandomCache = RandomIconCache(
        name = "radio_icon_0",
        count = 3,
        default = 0,
        width = mRes.getDimension(R.dimen.style_media_widget_icon_size),
        height = mRes.getDimension(R.dimen.style_media_widget_icon_size),
        radius = mRes.getDimension(R.dimen.auto_style_host_card_radius)
    )

    /**
     * Same name, count and size as radioRandomCache but with the round corner radius, for the
     * Round variants.
     */
    private val radioRandomCacheRounds = RandomIconCache(
        name = "radio_icon_0",
        count = 3,
        default = 0,
        width = mRes.getDimension(R.dimen.style_media_widget_icon_size),
        height = mRes.getDimension(R.dimen.style_media_widget_icon_size),
        radius = mRes.getDimension(R.dimen.auto_style_host_card_radius_round)
    )

    /**
     * The same instance is passed to both register and unregister, so unregistering removes the
     * observer that init added.
     */
    private val handleLocalAssert by lazy { LocalAssertObserver(this, handler) }

    /**
     * Declared above init so its null initializer runs before init assigns it; declared below the
     * init block, it would be reset to null afterwards.
     */
    private var radioRes: SkinDelegate? = null

    init {
        if (radioRes == null) {
            // When the skin file is absent, radioRes stays null, every skin drawable lookup
            // returns null, and the handle chains fall through to their next step.
            if (FileUtils.exists("odm/app/cabinet.data")) {
                val resource = Skin.loadSkin(mContext, "odm/app/cabinet.data")
                radioRes = SkinDelegate(mContext, resource)
            }
        }

        getOnlineList()

        // Debounces frequency changes: each new value cancels any pending icon build and schedules
        // a fresh one 125 ms later. A quick scan through several frequencies therefore builds only
        // the icon for the last one.
        radioModel.mFreq.observeForever {
            handler.removeCallbacks(updateFreqIcon)
            handler.postDelayed(updateFreqIcon, 125)
        }

        // Registering does not trigger a query, so mLocalAssert stays empty until the provider
        // first reports a change.
        registerLocalAssertObserver()
    }


    /**
     * Queries the provider's radio playlist on every call, replaces the cached list only when it
     * differs by equals, and returns the cached list.
     */
    fun getOnlineList(): List<RadioSource>? {
        MediaProviderUtils.playListRadios(mContext.contentResolver).let {
            if (it != mOnlineStations) {
                mOnlineStations = it
            }
        }
        return mOnlineStations
    }

    /**
     * Adds a listener only once and immediately replays the last frequency icon, if any, on the
     * main dispatcher, so the listener need not wait for the next frequency change.
     */
    fun addUpdateRadioIconHandler(updateIcon: LauncherApplication.UpdateIcon) {
        if (!mUpdateFreqIcons.contains(updateIcon)) {
            mUpdateFreqIcons.add(updateIcon)
            CoroutineScope(Dispatchers.Main).launch {
                mFreqIcon?.let { updateIcon.onUpdate(it) }
            }
        }
    }

    fun removeUpdateRadioIconHandler(updateIcon: LauncherApplication.UpdateIcon) {
        if (mUpdateFreqIcons.contains(updateIcon))
            mUpdateFreqIcons.remove(updateIcon)
    }

    /**
     * notifyForDescendants is false, so only notifications for this exact URI reach the observer.
     */
    fun registerLocalAssertObserver() {
        mContext.contentResolver.registerContentObserver(
            Uri.parse("content://com.valdetra.radio/local_assert"),
            false,
            handleLocalAssert
        )
    }

    fun unregisterLocalAssertObserver() {
        mContext.contentResolver.unregisterContentObserver(handleLocalAssert)
    }

    /**
     * Returns null whenever no skin package was loaded.
     */
    internal fun getDrawableFromRes(resName: String): Drawable? {
        return radioRes?.getDrawable(resName, "drawable")
    }

    /**
     * Keyed by the frequency as a string; for example, 9710 is looked up as "9710".
     */
    internal fun getRandomByFreq(freqName: String): Bitmap? {
        return radioRandomCache.getIcon(freqName)
    }

    internal fun getRandomByFreqRound(freqName: String): Bitmap? {
        return radioRandomCacheRounds.getIcon(freqName)
    }

    /**
     * Resolves a bitmap for a broadcast station and passes it, with the matched station or null,
     * to callback on the main dispatcher. For freq 9710 it first matches city stations at 9710. It
     * then tries a local entry at 9710, whose cover file is loaded and filleted, then the skin
     * drawable named by the station cover, then the random icon for "9710". If every step yields
     * null, the callback is never invoked.
     */
    fun handleRadio(
        freq: Int?,
        city: String, callback: ((RadioStation?, Bitmap) -> Unit)? = null
    ) {

        CoroutineScope(Dispatchers.IO).launch {
            // A null frequency skips the provider query, so station is null and the random icon
            // key becomes "null".
            val stations = if (freq != null) {
                RadioProviderUtils.findRadioByCityAndFreq(
                    mContext.contentResolver,
                    city, freq
                ) ?: arrayListOf()
            } else arrayListOf()
            val station = stations.firstOrNull { it.freq == freq }
            val width = mRes.getDimension(R.dimen.style_media_widget_icon_size)
            val height = width
            // 从本地音频目录查询
            var bitmap: Bitmap? = null
            // Reads the LiveData value from the IO thread; it holds whatever the observer last
            // posted.
            mLocalAssert.value?.let { list ->
                val find = list.firstOrNull { it.freq == freq }
                if (find != null) {
                    bitmap = BitmapUtils.loadBitmap(find.cover!!)?.let { bitmap ->
                        BitmapUtils.filletBitmap(
                            bitmap, width, height,
                            mRes.getDimension(R.dimen.auto_style_host_card_radius)
                        )
                    }
                }
            }
            // Each stage posts the callback and returns early, so later fallbacks run only when
            // earlier ones produced nothing.
            if (bitmap != null) {
                CoroutineScope(Dispatchers.Main).launch {
                    callback?.invoke(station, bitmap!!)
                }
                return@launch
            }
            // 判断加载皮肤里的图标
            val drawable: Drawable? = station?.cover?.let { getDrawableFromRes(it) }
            var bm: Bitmap? = null
            drawable?.let {
                bm = BitmapUtils.filletBitmap(
                    BitmapUtils.drawable2Bitmap(it), width, height,
                    mRes.getDimension(R.dimen.auto_style_host_card_radius)
                )
            }
            if (bm != null) {
                CoroutineScope(Dispatchers.Main).launch {
                    callback?.invoke(station, bm!!)
                }
                return@launch
            }
            val randomIcon = getRandomByFreq("${freq}")
            randomIcon?.let {
                CoroutineScope(Dispatchers.Main).launch {
                    callback?.invoke(station, it)
                }
            }
        }

    }

    /**
     * Same chain as handleRadio, except that corners use the round radius and the last fallback
     * comes from the round icon cache.
     */
    fun handleRadioRound(
        freq: Int?,
        city: String, callback: ((RadioStation?, Bitmap) -> Unit)? = null
    ) {

        CoroutineScope(Dispatchers.IO).launch {
            val stations = if (freq != null) {
                RadioProviderUtils.findRadioByCityAndFreq(
                    mContext.contentResolver,
                    city, freq
                ) ?: arrayListOf()
            } else arrayListOf()
            val station = stations.firstOrNull { it.freq == freq }
            val width = mRes.getDimension(R.dimen.style_media_widget_icon_size)
            val height = width
            // 从本地音频目录查询
            var bitmap: Bitmap? = null
            mLocalAssert.value?.let { list ->
                val find = list.firstOrNull { it.freq == freq }
                if (find != null) {
                    bitmap = BitmapUtils.loadBitmap(find.cover!!)?.let { bitmap ->
                        BitmapUtils.filletBitmap(
                            bitmap, width, height,
                            mRes.getDimension(R.dimen.auto_style_host_card_radius_round)
                        )
                    }
                }
            }
            if (bitmap != null) {
                CoroutineScope(Dispatchers.Main).launch {
                    callback?.invoke(station, bitmap!!)
                }
                return@launch
            }
            // 判断加载皮肤里的图标
            val drawable: Drawable? = station?.cover?.let { getDrawableFromRes(it) }
            var bm: Bitmap? = null
            drawable?.let {
                bm = BitmapUtils.filletBitmap(
                    BitmapUtils.drawable2Bitmap(it), width, height,
                    mRes.getDimension(R.dimen.auto_style_host_card_radius_round)
                )
            }
            if (bm != null) {
                CoroutineScope(Dispatchers.Main).launch {
                    callback?.invoke(station, bm!!)
                }
                return@launch
            }
            val randomIcon = getRandomByFreqRound("${freq}")
            randomIcon?.let {
                CoroutineScope(Dispatchers.Main).launch {
                    callback?.invoke(station, it)
                }
            }
        }

    }

    /**
     * Resolves a bitmap for an online source identified by url. The lock covers only launching the
     * coroutine; the lookup runs afterwards on the IO dispatcher.
     */
    @Synchronized
    fun handleOnline(url: String? = "NULL", callback: ((RadioSource?, Bitmap) -> Unit)? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            val resolver = mContext.contentResolver
            // A null url is queried as "NULL", while the local match below still compares entries
            // against the original null.
            val radio = MediaProviderUtils.queryRadio(resolver, url ?: "NULL")

            // 从本地音频目录查询
            var bitmap: Bitmap? = null
            mLocalAssert.value?.let { list ->
                val find = list.firstOrNull { it.url == url }
                if (find != null) {
                    // Unlike the broadcast path, a local cover is used as loaded, without
                    // filleting.
                    bitmap = BitmapUtils.loadBitmap(find.cover!!)
                }
            }
            if (bitmap == null) {
                // The skin resource name is the radio's icon cut at its first dot: "logo.png"
                // becomes "logo", and "a.b.png" becomes "a".
                radio?.let { radio ->
                    radio.icon?.let { icon ->
                        val resName = if (icon.contains(".")) {
                            icon.substring(0, icon.indexOf("."))
                        } else icon
                        // Sized and rounded to radioRandomCache's fixWidth, fixHeight and mRadius.
                        // A BitmapDrawable's own bitmap is used directly, other drawables are
                        // first rendered with drawable2Bitmap, and the last filletBitmap argument
                        // differs between the two.
                        getDrawableFromRes(resName)?.let { drawable ->
                            bitmap = if (drawable is BitmapDrawable) {
                                BitmapUtils.filletBitmap(
                                    drawable.bitmap,
                                    radioRandomCache.fixWidth,
                                    radioRandomCache.fixHeight,
                                    radioRandomCache.mRadius,
                                    false
                                )
                            } else {
                                BitmapUtils.filletBitmap(
                                    BitmapUtils.drawable2Bitmap(drawable),
                                    radioRandomCache.fixWidth,
                                    radioRandomCache.fixHeight,
                                    radioRandomCache.mRadius,
                                    true
                                )
                            }
                        }
                    }
                }
            }
            if (bitmap == null) {
                // Last fallback asks MusicRes for a random icon keyed by the radio title, or by
                // "NULL" when no radio matched; MusicRes must already be set up, or require fails.
                bitmap = getOnlineRandom(radio?.title ?: "NULL")
            }
            bitmap?.let {
                CoroutineScope(Dispatchers.Main).launch {
                    callback?.invoke(radio, it)
                }
            }
        }
    }

    /**
     * Same chain as handleOnline, using the round cache's size and radius and MusicRes's round
     * random icon.
     */
    fun handleOnlineRound(
        url: String? = "NULL",
        callback: ((RadioSource?, Bitmap) -> Unit)? = null
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val resolver = mContext.contentResolver
            val radio = MediaProviderUtils.queryRadio(resolver, url ?: "NULL")

            // 从本地音频目录查询
            var bitmap: Bitmap? = null
            mLocalAssert.value?.let { list ->
                val find = list.firstOrNull { it.url == url }
                if (find != null) {
                    bitmap = BitmapUtils.loadBitmap(find.cover!!)
                }
            }
            if (bitmap == null) {
                radio?.let { radio ->
                    radio.icon?.let { icon ->
                        val resName = if (icon.contains(".")) {
                            icon.substring(0, icon.indexOf("."))
                        } else icon
                        getDrawableFromRes(resName)?.let { drawable ->
                            bitmap = if (drawable is BitmapDrawable) {
                                BitmapUtils.filletBitmap(
                                    drawable.bitmap,
                                    radioRandomCacheRounds.fixWidth,
                                    radioRandomCacheRounds.fixHeight,
                                    radioRandomCacheRounds.mRadius,
                                    false
                                )
                            } else {
                                BitmapUtils.filletBitmap(
                                    BitmapUtils.drawable2Bitmap(drawable),
                                    radioRandomCacheRounds.fixWidth,
                                    radioRandomCacheRounds.fixHeight,
                                    radioRandomCacheRounds.mRadius,
                                    true
                                )
                            }
                        }
                    }
                }
            }
            if (bitmap == null) {
                bitmap = getOnlineRandomRound(radio?.title ?: "NULL")
            }
            bitmap?.let {
                CoroutineScope(Dispatchers.Main).launch {
                    callback?.invoke(radio, it)
                }
            }
        }
    }

    /**
     * Fallback icons for online sources come from MusicRes, keyed by title, not from this class's
     * frequency caches.
     */
    private fun getOnlineRandom(title: String): Bitmap? {
        return MusicRes.require().getRandomMusic(title)
    }

    private fun getOnlineRandomRound(title: String): Bitmap? {
        return MusicRes.require().getRandomMusicRound(title)
    }

}
