/*
 * Shows Bluetooth audio playback in a media control bar. It hides the app icon, progress bar and
 * play time, and sends previous, play/pause and next as media key codes through AutoManager.
 * Title, artist and cover art come from BluetoothModel LiveData. Two observers compute the title
 * because it depends on both the connection state and the track title; each reads the other's
 * current value, so the text is consistent whichever one changes last. The cover art is shown with
 * rounded corners, and a blur of the same image becomes the bar's background.
 */
package com.valdetra.launcher8.bt

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.utils.BitmapUtils
import com.vanniktech.blurhash.BlurHash
import syu.base.BaseFragment

class BtAvControlBar : BaseFragment(R.layout.media_ctrl_bar) {
    /**
     * Obtained lazily on first use from the application's view model provider instead of this
     * fragment's own.
     */
    private val bluetoothModel: BluetoothModel by lazy {
        LauncherApplication.getMe()
            .getViewModelProvider().get(BluetoothModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.media_app_icon).visibility = View.GONE
        view.findViewById<View>(R.id.play_progress_bar).visibility = View.GONE
        view.findViewById<View>(R.id.play_time).visibility = View.GONE
        view.findViewById<ImageView>(R.id.media_icon).apply {
            setImageResource(R.drawable.btav_icon)
        }
        view.findViewById<View>(R.id.media_ctrl_prev).setOnClickListener {
            // All three buttons send the same first two arguments and differ only in the key code.
            AutoManager.requestInstance().command(0, 0x85, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        }
        view.findViewById<View>(R.id.media_ctrl_play_pause).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }

        view.findViewById<View>(R.id.media_ctrl_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, KeyEvent.KEYCODE_MEDIA_NEXT)
        }

        // State 0 means the Bluetooth device is disconnected
        bluetoothModel.bluetoothState.observe(viewLifecycleOwner) {
            val title = bluetoothModel.title.value
            view.findViewById<TextView>(R.id.media_title).text =
                if (it == 0) {
                    getString(R.string.bluetooth_disconnection)
                } else {
                    if (title.isNullOrEmpty()) {
                        getString(R.string.title_unknown)
                    } else {
                        title
                    }
                }
        }

        // Same rule as the state observer, with the new title taken from the update and the state
        // read from the model.
        bluetoothModel.title.observe(viewLifecycleOwner) {
            view.findViewById<TextView>(R.id.media_title).text =
                if (bluetoothModel.bluetoothState.value == 0) {
                    getString(R.string.bluetooth_disconnection)
                } else {
                    if (it.isNullOrEmpty()) {
                        getString(R.string.title_unknown)
                    } else {
                        it
                    }
                }
        }

        bluetoothModel.artist.observe(viewLifecycleOwner) {
            // A null or empty artist shows the unknown-artist placeholder.
            view.findViewById<TextView>(R.id.media_artist).text = if (it.isNullOrEmpty()) {
                getString(R.string.artist_unknown)
            } else {
                it
            }
        }

        bluetoothModel.iconPath.observe(viewLifecycleOwner) {
            requireActivity().runOnUiThread {
                // An empty path falls back to the default Bluetooth audio drawable, converted to a
                // bitmap so the same rounding and blur steps apply.
                val bitmap = if (it.isEmpty()) {
                    BitmapUtils.drawable2Bitmap(
                        resources.getDrawable(
                            R.drawable.btav_icon,
                            null
                        )
                    )
                } else {
                    // A missing or undecodable file leaves the current icon and background.
                    BitmapFactory.decodeFile(it) ?: return@runOnUiThread
                }
                val mediaIcon = view.findViewById<ImageView>(R.id.media_icon)
                mediaIcon.setImageBitmap(
                    BitmapUtils.filletBitmap(
                        bitmap,
                        250f,
                        250f,
                        12f
                    )
                )
                // The bitmap is encoded as a 5 by 5 component blur hash and decoded at the
                // bitmap's own width and height, giving a blurred copy for the background.
                val blurHash = BlurHash.encode(bitmap, 5, 5)
                requireActivity().runOnUiThread {
                    requireView().setBackgroundDrawable(
                        BitmapDrawable(
                            BlurHash.decode(
                                blurHash,
                                bitmap.width,
                                bitmap.height,
                                0.5f,
                                true
                            )
                        )
                    )
                }
            }
        }
    }
}
