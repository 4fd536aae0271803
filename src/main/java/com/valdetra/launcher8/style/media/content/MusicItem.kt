/*
 * Binds one audio entry to a RecyclerView row: index, title, artist, favorite mark and a cover
 * loaded through MusicRes. The node listens to the media presenter's play-state changes while
 * bound to a row. It shows a running animation when the presenter's current source has the same
 * path as its own audio. Binding registers the listener and keeps the holder; unbinding drops
 * both. A click starts playback for the audio's id.
 */
package com.valdetra.launcher8.style.media.content

import android.graphics.drawable.AnimationDrawable
import android.text.TextUtils
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.MusicEntry
import com.valdetra.launcher8.R
import com.valdetra.launcher8.utils.MusicRes
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.AudioSource
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.media.service.MediaPresenter
import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

open class MusicItem : Node<AudioSource>(), MediaPresenter.OnPlayStateChangedListener {

    private var favorite: Button? = null

    /**
     * Row this node currently writes to; null after unbind, so play-state callbacks and late
     * covers no longer touch a recycled row.
     */
    private var viewHolder: ViewHolder? = null

    private val mPresenter: MediaPresenter
        get() = LauncherApplication.me.musicPresenter

    override fun getViewType(): Int {
        return R.layout.style_media_item_layout
    }

    override fun onChanged(playing: Boolean, source: MediaSource?) {
        // Only path equality with the presenter's source decides this, not the playing flag.
        val isPlay = source != null && source.path == (data?.path)
        val playAnim: View? = viewHolder?.findViewById(R.id.play_anim)
        playAnim?.let {
            it.setVisibility(if (!isPlay) View.GONE else View.VISIBLE)
            // The animation view's background must be an AnimationDrawable for this cast.
            val drawable = it.background as AnimationDrawable
            if (isPlay) {
                drawable.start()
            } else {
                drawable.stop()
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder) {
        // layoutPosition is zero-based, so with "%02d" position 0 shows "01", 9 shows "10" and 99
        // shows "100".
        val pos = holder.layoutPosition + 1

        // The favorite list is queried from the content resolver on every bind, and membership
        // depends on AudioSource equality.
        favorite = (holder.findViewById(R.id.favor) as Button?)?.apply {
            isEnabled = false
            isSelected = data?.let {
                MediaProviderUtils.favoriteAudios(LauncherApplication.me.contentResolver).contains(it)
            } ?: false
        }

        holder.setTextView(R.id.music_item_index, String.format("%02d", pos))

        holder.itemView.setSelected(false)

        // Unregistering first keeps a rebound node from holding two registrations; it registers
        // again only when it has data.
        mPresenter.unregisterOnPlayStateChangedListener(this)
        viewHolder = holder

        data?.let { data ->
            mPresenter.registerOnPlayStateChangedListener(this)
            holder.setTextView(R.id.music_item_title, TextUtils.TruncateAt.END)
            holder.setTextView(R.id.music_item_title, data.displayName ?: "")
            // The UNKNOWN marker is replaced by the localized string; any other artist must be
            // non-null.
            if (data.artist == MediaFiles.UNKNOWN) {
                holder.setTextView(R.id.music_item_artist, R.string.artist_unknown)
            } else {
                holder.setTextView(R.id.music_item_artist, data.artist!!)
            }

            MusicRes.require().handleMusic(data) { _, bmp ->
                // A cover that arrives after the row went to another node is dropped.
                if (viewHolder === holder) holder.setImageViewWithBimap(R.id.music_item_cover, bmp)
            }

        }

    }

    // The row is recycled or shows another node now: this node stops writing to it.
    override fun onUnbindViewHolder(holder: ViewHolder) {
        mPresenter.unregisterOnPlayStateChangedListener(this)
        viewHolder = null
    }

    override fun onClick(holder: RecyclerView.ViewHolder, pos: Int) {
        val audio = data
        if (audio != null) {
            val musicPresenter = MusicEntry.musicPresenter
            if (musicPresenter != null) {
                // Nothing happens without data or without a music presenter; otherwise the audio's
                // id, which must be non-null, is passed together with 1.
                musicPresenter.playPlayListWithId(1, audio.id!!)
            }
        }
    }

}
