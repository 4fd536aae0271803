/*
 * Shows Bluetooth audio playback in a launcher style panel and sends media key presses to the car
 * manager. onViewCreated finds the views, sets click handlers that call AutoManager, and observes
 * LiveData from the shared BluetoothModel for title, artist, timing, connection state and device
 * details. Device name and battery come from one of two sources chosen by isMultiDevice: the
 * device list, or connectedDevName and phoneBattery, and the observers are swapped when that mode
 * changes. Album icon updates arrive through MusicRes only while the fragment is registered
 * between onResume and onPause or while shown.
 */
package com.valdetra.launcher8.style.media.content

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.launcher8.style.StyleFragment
import com.valdetra.launcher8.utils.MusicRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel

class BtMusicContent : StyleFragment(R.layout.auto_style_btav_content), LauncherApplication.UpdateIcon {
    /**
     * Obtained lazily from the application-wide ViewModelProvider, so this fragment reads the same
     * model instance that other users of that provider see.
     */
    internal val bluetoothModel: BluetoothModel by lazy {
        LauncherApplication.me.getViewModelProvider()[BluetoothModel::class.java]
    }

    var playView: ImageView? = null
    var titleView: TextView? = null
    var artistView: TextView? = null
    private var playTimeView: TextView? = null
    private var msgTitleView: TextView? = null
    private var msgArtistView: TextView? = null
    internal var mDeviceName: TextView? = null
    private var mConnection: TextView? = null
    private var mSeekBar: ProgressBar? = null
    var mIcon: ImageView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        playView = view.findViewById(R.id.style_btav_play_pause)
        titleView = view.findViewById(R.id.style_btav_title)
        artistView = view.findViewById(R.id.style_btav_artist)
        playTimeView = view.findViewById(R.id.style_btav_playtime)
        msgTitleView = view.findViewById(R.id.style_btav_msg_title)
        msgArtistView = view.findViewById(R.id.style_btav_msg_artist)
        mConnection = view.findViewById(R.id.style_btav_conection)
        mDeviceName = view.findViewById(R.id.style_btav_device)
        mSeekBar = view.findViewById(R.id.style_btav_seekbar)
        mIcon = view.findViewById(R.id.style_btav_icon)
        // The bar only displays progress; its value is written by the playTime observer below.
        mSeekBar?.isEnabled = false
        mIcon?.setOnClickListener {
            // setPackage limits the intent to activities in that one package.
            val intent = Intent("com.valdetra.btav")
            intent.setPackage("com.valdetra.media")
            startActivity(intent)
        }

        view.findViewById<View>(R.id.style_btav_device_manager)?.setOnClickListener {
            AutoManager.requestInstance().mainController.sendOnClick(514)
        }
        view.findViewById<View>(R.id.style_btav_prev).setOnClickListener {
            // The three transport buttons differ only in the key code in the third argument; the
            // first two arguments are the same for each.
            AutoManager.requestInstance().command(0, 0x85, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        }
        playView?.setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
        view.findViewById<View>(R.id.style_btav_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, KeyEvent.KEYCODE_MEDIA_NEXT)
        }

        bluetoothModel.totalTime.observe(viewLifecycleOwner) { value ->
            mSeekBar?.max = value
            // A zero or negative total resets the label; a positive total leaves the label to be
            // formatted by the next playTime value.
            if (value <= 0) {
                playTimeView?.text = "00:00/00:00"
            }
        }

        bluetoothModel.playTime.observe(viewLifecycleOwner) { value ->
            Log.e("Kade", "------playTime $value")
            val maxValue = bluetoothModel.totalTime.value ?: 0
            // Progress is applied only when it does not exceed the known total, and a missing
            // total counts as 0. For example, 125000 ms of 245000 ms gives 125 and 245 seconds and
            // the label "02:05/04:05".
            if (maxValue >= value) {
                mSeekBar?.progress = value
                val play = value / 1000
                val totalSec = maxValue / 1000
                playTimeView?.text = "%02d:%02d/%02d:%02d".format((play / 60), (play % 60), (totalSec / 60), (totalSec % 60))
            }
        }

        bluetoothModel.isA2dpConnected.observe(viewLifecycleOwner) { value ->
            Log.e("Bt", "111 ======>>>BtMusicContent  isA2dpConnected: $value")
            // A null value counts as disconnected.
            mConnection?.text = if (value == true) {
                getString(R.string.device_connected)
            } else {
                getString(R.string.device_disconnected)
            }
            val isMulti = bluetoothModel.isMultiDevice.value
            if (isMulti == true) {
                val current = try {
                    // first throws when no device passes checkA2dp, so the catch turns an empty or
                    // non-matching list into null, as does a null list.
                    bluetoothModel.mDevices.value?.first {
                        it.checkA2dp()
                    }
                } catch (e: Exception) {
                    null
                }
                Log.e("Bt", "111 ======>>>BtMusicContent  current: $current ${current?.name}")
                mDeviceName?.text = current?.name ?: ""
                // The name is shown only when an A2DP device was found.
                mDeviceName?.visibility = if (current != null && current.checkA2dp()) View.VISIBLE else View.GONE
                if (current != null) {
                    (requireView().findViewById<View>(R.id.style_btav_battery) as? ProgressBar)?.progress = current.battery
                }
            }
            // Controls, track info and battery are shown only while connected, and the
            // disconnected layout gets end padding only while disconnected.
            val visibility = if (value == true) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.style_btav_ctrl_layout)?.visibility = visibility
            view.findViewById<View>(R.id.style_btav_msg_layout)?.visibility = visibility
            view.findViewById<View>(R.id.style_btav_battery_layout)?.visibility = visibility
            val paddingEnd =
                if (value == true) 0 else resources.getDimension(R.dimen.auto_style_host_space_mid).toInt()
            view.findViewById<View>(R.id.style_btav_disconnect_layout)?.setPadding(0, 0, paddingEnd, 0)
        }

        bluetoothModel.title.observe(viewLifecycleOwner) { value ->
            val title = value?.ifEmpty { getString(R.string.mode_btav_title) } ?: getString(R.string.mode_btav_title)
            titleView?.text = title
            msgTitleView?.text = title
        }

        bluetoothModel.artist.observe(viewLifecycleOwner) { value ->
            val artist = if (value.isNullOrEmpty()) {
                if (bluetoothModel.title.value.isNullOrEmpty()) "" else getString(R.string.artist_unknown)
            } else value
            artistView?.text = artist
            msgArtistView?.text = artist
        }

        bluetoothModel.isMultiDevice.observe(viewLifecycleOwner) { isMulti ->
            // The observers of the previous mode go first, so only one mode writes the name.
            bluetoothModel.mDevices.removeObservers(viewLifecycleOwner)
            bluetoothModel.connectedDevName.removeObservers(viewLifecycleOwner)
            bluetoothModel.phoneBattery.removeObservers(viewLifecycleOwner)
            bluetoothModel.phoneSignal.removeObservers(viewLifecycleOwner)
            // Multi-device mode takes name and battery from the first device in the list that
            // passes checkA2dp. Single-device mode uses the separate name and battery streams.
            if (isMulti) {
                bluetoothModel.mDevices.observe(viewLifecycleOwner) { list ->
                    Log.e("Bt", "2222 ======>>>update SlaveDevice mDevices $list")
                    val current = try {
                        list.first { it.checkA2dp() }
                    } catch (e: Exception) {
                        null
                    }
                    current?.let {
                        mDeviceName?.text = it.name ?: ""
                        mDeviceName?.visibility = if (it.checkA2dp()) View.VISIBLE else View.GONE
                        (requireView().findViewById<View>(R.id.style_btav_battery) as? ProgressBar)?.progress = it.battery
                    }
                }
            } else {
                bluetoothModel.connectedDevName.observe(viewLifecycleOwner) { value ->
                    val name = if (bluetoothModel.isAd2dpConnecting && !value.isNullOrEmpty()) {
                        value
                    } else {
                        ""
                    }
                    mDeviceName?.text = name
                    mDeviceName?.visibility = if (name.isEmpty()) View.GONE else View.VISIBLE
                }

                bluetoothModel.phoneBattery.observe(viewLifecycleOwner) { value ->
                    try {
                        // The battery string is parsed in base 10. A null or non-numeric value
                        // throws inside the try and leaves the bar unchanged.
                        val battery = value!!.toInt(10)
                        Log.e("Kade", "------phoneBattery $battery")
                        (requireView().findViewById<View>(R.id.style_btav_battery) as? ProgressBar)?.progress = battery
                    } catch (e: Exception) {
                    }
                }

                bluetoothModel.phoneSignal.observe(viewLifecycleOwner) { value ->
                }
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // A hidden fragment stops receiving icon updates, and showing it again registers it once
        // more.
        if (hidden) {
            MusicRes.require().removeUpdateBtAvIconHandler(this)
        } else {
            MusicRes.require().addUpdateBtAvIconHandler(this)
        }
    }

    override fun onResume() {
        // Registering on resume and removing on pause keeps icon callbacks to the time the
        // fragment is in the foreground.
        MusicRes.require().addUpdateBtAvIconHandler(this)
        super.onResume()
    }

    override fun onPause() {
        MusicRes.require().removeUpdateBtAvIconHandler(this)
        super.onPause()
    }

    /**
     * Sets the bitmap on mIcon; when mIcon is null the call does nothing.
     */
    override fun onUpdate(icon: Bitmap) {
        mIcon?.setImageBitmap(icon)
    }
}
