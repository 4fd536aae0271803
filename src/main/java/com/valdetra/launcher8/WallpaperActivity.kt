/*
 * Shows a horizontal list of wallpaper thumbnails, previews the tapped one full-screen, and sets
 * it as the system wallpaper when the set button is pressed, closing once the system reports the
 * change. Wallpaper names come from the R.array.wallpapers string array and are resolved to
 * drawables by name at bind, click and set time. mWallpaperName holds the shared selection: a
 * click posts a new title, and every bound item observes it to update its selected state. The
 * change receiver is registered at the end of onCreate and unregistered in onDestroy.
 */
package com.valdetra.launcher8

import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher8.style.WallpaperData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.SimpleItemDecoration
import syu.recyclerview.ViewHolder

class WallpaperActivity : AppCompatActivity(), ViewSwitcher.ViewFactory {
    private var mWallpapersList: RecyclerView? = null
    private var mSetWallpaper: TextView? = null
    private val nodeAdapter: NodeAdapter by lazy { NodeAdapter(true) }
    var mWallpaper: ImageSwitcher? = null
    val appModel: AppViewModel by lazy {
        LauncherApplication.me.getViewModelProvider()
            .get(AppViewModel::class.java)
    }
    private val wallpaperManager: WallpaperManager by lazy { getSystemService(WallpaperManager::class.java) }
    /**
     * Starts as "wallpaper_def", the same drawable previewed at the end of onCreate, so that item
     * shows as selected before any click; the set button resolves this title to a drawable id.
     */
    var mWallpaperName = MutableLiveData<String>().apply { value = "wallpaper_def" }
    /** The selection observer of each holder, removed when the holder is bound again. */
    private val holderObservers = HashMap<ViewHolder, Observer<String>>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wallpaper_activity)

        mSetWallpaper = findViewById(R.id.setup_wallpaper)
        mWallpaper = findViewById(R.id.home_wallpaper)
        // The factory must be set before any setImageResource call, because the switcher builds
        // its child views through makeView.
        mWallpaper?.setFactory(this)
        mWallpapersList = findViewById(R.id.wallpapers_list)
        mWallpapersList?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        mWallpapersList?.addItemDecoration(
            SimpleItemDecoration(
                dividerHeight = 20, dividerColor = 24,
                horizontalTopPadding = 16,
                verticalPadding = 24,
            )
        )

        mWallpapersList?.adapter = nodeAdapter
        mWallpapersList?.itemAnimator = DefaultItemAnimator().apply {
            addDuration = 250
            removeDuration = 250
        }

        mSetWallpaper?.setOnClickListener {
            mWallpaperName.value?.let {
                val resId = resources.getIdentifier(it, "drawable", packageName)
                // getIdentifier returns 0 when no drawable has that name, so an unknown title
                // applies nothing.
                if (resId > 0) {
                    // setResource decodes and writes the wallpaper, so it runs on the IO
                    // dispatcher; completion is detected through the ACTION_WALLPAPER_CHANGED
                    // broadcast, not here.
                    CoroutineScope(Dispatchers.IO).launch {
                        wallpaperManager.setResource(resId)
                    }
                }
            }
        }

        val wallpapers = resources.getStringArray(R.array.wallpapers)
        // Each name is wrapped in WallpaperData, and SelectItem is given as the node type that
        // binds it.
        nodeAdapter.replace(Node.createNodesWithAdapter(
            wallpapers.map { WallpaperData(it) },
            SelectItem::class.java, nodeAdapter, this
        ))
        val resId = resources.getIdentifier("wallpaper_def", "drawable", packageName)
        mWallpaper?.setImageResource(resId)
        registerReceiver(wallpaperChangeReceiver, IntentFilter(Intent.ACTION_WALLPAPER_CHANGED))
    }

    override fun onDestroy() {
        unregisterReceiver(wallpaperChangeReceiver)
        super.onDestroy()
    }

    inner class SelectItem : Node<WallpaperData>() {
        override fun getViewType(): Int {
            return R.layout.wallpaper_item_layout
        }

        override fun onBindViewHolder(holder: ViewHolder) {
            // Holders are reused, so the image is cleared first; if data is null it stays cleared.
            holder.setImageView(R.id.small_image, null)
            data?.let { data ->
                val resId = resources.getIdentifier(
                    data.smallTitle,
                    "drawable",
                    packageName,
                )
                holder.setBackground(R.id.small_image, resId)
                holder.setImageView(R.id.small_image, R.drawable.wallpaper_background)
                // Sets the initial selection from the current name; the observer below updates it
                // when another item is picked, and replaces the one of this holder's last bind.
                holder.setSelected(
                    R.id.small_image,
                    mWallpaperName.value == data.title
                )
                val observer = Observer<String> {
                    holder.setSelected(
                        R.id.small_image,
                        it == data.title
                    )
                }
                // put returns the observer from this holder's previous bind. Removing it stops a
                // recycled holder from also reacting to an older item's title, which would
                // otherwise flip its selection wrongly on each change.
                holderObservers.put(holder, observer)?.let { mWallpaperName.removeObserver(it) }
                mWallpaperName.observe(this@WallpaperActivity, observer)
            }
        }

        override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
            // postValue delivers the new title later on the main thread, so selection marks update
            // after the preview below has already switched.
            data?.let { data ->
                mWallpaperName.postValue(data.title)
                val resId = resources.getIdentifier(
                    data.title,
                    "drawable",
                    packageName,
                )
                // Only the preview changes here; the system wallpaper is set only by the set
                // button.
                mWallpaper?.setImageResource(resId)
            }
        }
    }

    // Closes the picker shortly after the system reports the new wallpaper.
    inner class WallpaperChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (Intent.ACTION_WALLPAPER_CHANGED == intent?.action) {
                Log.e("Home-", "------------->>> ${intent?.action}")
                CoroutineScope(Dispatchers.Main).launch {
                    // The no-argument Handler binds to the looper of its creating thread, here the
                    // main one, so finish runs on it 300 ms after the broadcast.
                    Handler().postDelayed({ finish() }, 300)
                }
            }
        }
    }

    /**
     * One instance, so onDestroy unregisters the same receiver that onCreate registered.
     */
    private val wallpaperChangeReceiver = WallpaperChangeReceiver()
    /**
     * Called by the ImageSwitcher for each of its child views; FIT_XY stretches the drawable to
     * the full frame, with black behind it.
     */
    override fun makeView(): View? {
        val imageView = ImageView(this)
        imageView.setBackgroundColor(Color.BLACK)
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        imageView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        )
        return imageView
    }
}
