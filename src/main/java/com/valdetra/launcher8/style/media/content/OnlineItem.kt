/*
 * Binds one radio station row in an online list and marks it while it plays. On bind it reads the
 * favorite state from the media provider, fills in the title, details and cover through RadioRes
 * once they arrive, and registers with the app-wide online presenter, which then calls onChanged
 * on play-state changes. Unbinding unregisters the node and clears its holder, so callbacks and
 * late results no longer reach a row that now shows another station. A click plays the station by
 * its id.
 */
package com.valdetra.launcher8.style.media.content

import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.launcher8.utils.RadioRes
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.entities.RadioSource
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.media.service.MediaPresenter

import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

class OnlineItem : Node<RadioSource>(), MediaPresenter.OnPlayStateChangedListener {

    /**
     * Read from the application on each access, so the node holds no presenter of its own.
     */
    private val mPresenter: MediaPresenter
        get() = LauncherApplication.me.onlinePresenter
    private var viewHolder: ViewHolder? = null
    private var favorite: Button? = null
    override fun getViewType(): Int {
        return R.layout.style_online_item_layout
    }

    override fun onChanged(isPlaying: Boolean, source: MediaSource?) {
        // A row counts as playing only when the source's path equals this node's path; a null
        // source means not playing.
        val isPlay = source?.let { it.path == data?.path } ?: false
        val playAnim = viewHolder?.findViewById<View>(R.id.play_anim)
        playAnim?.run {
            visibility = if (!isPlay) View.GONE else View.VISIBLE
            // The view's background must be an AnimationDrawable, which is started while playing
            // and stopped otherwise.
            val frameAnimation = background as AnimationDrawable
            if (isPlay) {
                frameAnimation.start()
            } else {
                frameAnimation.stop()
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder) {
        val position = holder.layoutPosition
        // One-based, two-digit index from the holder's layout position: position 0 shows 01, and
        // position 11 shows 12.
        holder.setTextView(R.id.music_item_index, String.format("%02d", position + 1))
        holder.itemView.isSelected = false
        favorite = holder.findViewById(R.id.favor)
        favorite?.isEnabled = false
        favorite?.apply {
            // Selected follows the stored favorite flag for this path; no stored record leaves the
            // button unselected, and a null path is queried as the literal NULL.
            MediaProviderUtils.queryRadio(LauncherApplication.me.contentResolver, data?.path?:"NULL")?.apply {
                isSelected = favorite
            }?: run {
                isSelected = false
            }
        }

        // Drops any earlier registration before the node takes this holder, and registers again
        // only when it has data.
        mPresenter.unregisterOnPlayStateChangedListener(this)
        this.viewHolder = holder
        data?.run {
            mPresenter.registerOnPlayStateChangedListener(this@OnlineItem)
            RadioRes.require().handleOnline(path) { source, imgBitmap ->
                // A result that arrives after the row went to another node is dropped.
                if (viewHolder !== holder) return@handleOnline
                holder.setTextView(
                    R.id.music_item_title,
                    source?.title ?: holder.itemView.resources.getString(R.string.mode_online_title)
                )
                holder.setTextView(
                    R.id.music_item_artist,
                    "${source?.country ?: ""} ${source?.local ?: ""} ${source?.type ?: ""}"
                )
                holder.setImageViewWithBimap(R.id.music_item_cover, imgBitmap)
            }
        }
    }

    // The row is recycled or shows another node now: this node stops writing to it.
    override fun onUnbindViewHolder(holder: ViewHolder) {
        mPresenter.unregisterOnPlayStateChangedListener(this)
        viewHolder = null
    }

    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        data?.run {
            // Asks the presenter to play list 8 starting from this station's id; the id must not
            // be null.
            mPresenter.playPlayListWithId(8, id!!)
        }
    }

    /**
     * Two OnlineItems are equal when their data are equal; any other object falls back to the
     * inherited check.
     */
    override fun equals(other: Any?): Boolean {
        if (other is OnlineItem) {
            return data == other.data
        }
        return super.equals(other)
    }

}
