/*
 * Shows one audio row and starts playback from it. Binding fills a two-digit index from the row's
 * position, the title, and the artist, using a string resource when the artist is null or
 * MediaFiles.UNKNOWN. It also fetches a cover through MusicRes and marks the row selected when its
 * path matches the presenter's playing song. A tap asks the presenter to play list listId from
 * this song's id, and subclasses change only listId.
 */
package com.valdetra.launcher8.music.items

import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.MusicEntry
import com.valdetra.launcher8.R
import com.valdetra.launcher8.utils.MusicRes
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.AudioSource
import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

/**
 * A row of MusicBrowser's "all" list (list 2). The row of the playing song is marked selected;
 * a tap plays the song within this row's list.
 */
open class AudioItem : Node<AudioSource>() {

    /** The media service's list the row belongs to: 1 play list, 2 all audios, 3 favorites. */
    open val listId = 2

    override fun getViewType() = R.layout.music_track_layout

    override fun onBindViewHolder(holder: ViewHolder) {
        // layoutPosition is 0-based, so the first row reads 01 and the tenth reads 10.
        holder.setTextView(R.id.music_item_index, String.format("%02d", holder.layoutPosition + 1))
        val item = data ?: return
        // Matched by path, the same way the style UI marks its playing row.
        holder.itemView.isSelected =
            LauncherApplication.me.musicPresenter.playingSong?.path == item.path
        holder.setTextView(R.id.music_item_title, item.displayName ?: "")
        if (item.artist == null || item.artist == MediaFiles.UNKNOWN) {
            holder.setTextView(R.id.music_item_artist, R.string.artist_unknown)
        } else {
            holder.setTextView(R.id.music_item_artist, item.artist!!)
        }
        MusicRes.require().handleMusic(item) { _, bmp ->
            holder.setImageViewWithBimap(R.id.music_item_cover, bmp)
        }
    }

    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data ?: return
        // A song without an id cannot be addressed in the list, so a tap on it does nothing.
        val id = item.id ?: return
        MusicEntry.musicPresenter?.playPlayListWithId(listId, id)
    }
}
