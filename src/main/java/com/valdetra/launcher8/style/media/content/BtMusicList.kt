/*
 * Shows the Bluetooth audio connection state for one screen: a label, a battery bar and several
 * layouts that appear only while A2DP is connected. The shared BluetoothModel drives the view
 * through LiveData observers bound to the view lifecycle. The multi-device flag picks which
 * sources feed the label and battery bar: the device list in multi-device mode, and the connected
 * name plus phone battery otherwise. While the fragment is resumed and not hidden, it is
 * registered with MusicRes as a Bluetooth AV icon handler.
 */
package com.valdetra.launcher8.style.media.content

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.launcher8.style.StyleFragment
import com.valdetra.launcher8.utils.MusicRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.bt.SlaveDevice

class BtMusicList : StyleFragment(R.layout.auto_style_btav_list), LauncherApplication.UpdateIcon {

    /**
     * Fetched lazily from the application-wide provider, so every access returns the instance that
     * provider holds rather than one scoped to this fragment.
     */
    private val bluetoothModel: BluetoothModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(BluetoothModel::class.java)
    }

    /**
     * Connection label, assigned in onViewCreated; every writer uses a safe call, so writes before
     * that are skipped.
     */
    private var mConnection: TextView? = null
    private var mDeviceName: TextView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mConnection = view.findViewById(R.id.style_btav_conection)

        view.findViewById<View>(R.id.style_btav_device_manager)?.setOnClickListener {
            // The click only forwards this code through AutoManager's main controller; the
            // fragment changes no state of its own.
            AutoManager.requestInstance().mainController.sendOnClick(514)
        }

        bluetoothModel.isA2dpConnected.observe(viewLifecycleOwner, Observer<Boolean> { connected ->
            Log.e("Bt", "111 ======>>>BtMusicContent  isA2dpConnected: $connected")
            // Each connection change first resets the label to the disconnected text; multi-device
            // mode may then overwrite it below.
            mConnection?.text = getString(R.string.device_disconnected)

            bluetoothModel.isMultiDevice.value?.let {
                if (!it) return@let

                // Any exception from the list or from checkA2dp leaves current null, which shows
                // the unknown title instead of failing the observer.
                val current: SlaveDevice? = try {
                    bluetoothModel.mDevices.value?.find { dev -> dev.checkA2dp() }
                } catch (e: Exception) {
                    null
                }
                Log.e("Bt", "111 ======>>>BtMusicContent  current: $current ${current?.name}")

                mConnection?.let {
                    var title = current?.name
                    // The unknown title covers both no A2DP device and a device without a name.
                    if (current == null || title == null) {
                        title = resources.getString(R.string.title_unknown)
                    }
                    it.text = title
                }

                // Without a device the battery bar keeps whatever value it last had.
                if (current != null) {
                    (requireView().findViewById<View>(R.id.style_btav_battery) as? ProgressBar)?.let {
                        it.progress = current.battery
                    }
                }
            }

            // Connected shows the three layouts with zero right padding on the disconnect layout;
            // disconnected hides them and pads it by the auto_style_host_space_mid dimension,
            // truncated to Int (12.5px becomes 12).
            val visibility = if (connected) View.VISIBLE else View.GONE

            requireView().findViewById<View>(R.id.style_btav_ctrl_layout)?.visibility = visibility
            requireView().findViewById<View>(R.id.style_btav_msg_layout)?.visibility = visibility
            requireView().findViewById<View>(R.id.style_btav_battery_layout)?.visibility = visibility

            (if (connected) 0 else resources.getDimension(R.dimen.auto_style_host_space_mid).toInt()).let { padding ->
                requireView().findViewById<View>(R.id.style_btav_disconnect_layout)?.setPadding(0, 0, padding, 0)
            }
        })

        // Each mode change subscribes anew, and LiveData hands a new observer its current value at
        // once, so the label is refreshed from the new mode's sources immediately.
        bluetoothModel.isMultiDevice.observe(viewLifecycleOwner, Observer<Boolean> { isMulti ->
            // The observers of the previous mode go first, so only one mode writes the label.
            bluetoothModel.mDevices.removeObservers(viewLifecycleOwner)
            bluetoothModel.connectedDevName.removeObservers(viewLifecycleOwner)
            bluetoothModel.phoneBattery.removeObservers(viewLifecycleOwner)
            bluetoothModel.phoneSignal.removeObservers(viewLifecycleOwner)
            if (isMulti) {
                // The first device passing checkA2dp wins; a null name gives an empty label, and
                // no match leaves label and bar untouched.
                bluetoothModel.mDevices.observe(viewLifecycleOwner, Observer<List<SlaveDevice>> { devs ->
                    Log.e("Bt", "2222 ======>>>update SlaveDevice mDevices ${devs.toTypedArray().contentToString()}")
                    val device = try {
                        devs.find { it.checkA2dp() }
                    } catch (e: Exception) {
                        null
                    }
                    if (device != null) {
                        mConnection?.let {
                            it.text = device.name ?: ""
                        }

                        (requireView().findViewById<View>(R.id.style_btav_battery) as? ProgressBar)?.let {
                            it.progress = device.battery
                        }
                    }
                })
            } else {
                bluetoothModel.connectedDevName.observe(viewLifecycleOwner, Observer<String?> { devName ->
                    var name = if (bluetoothModel.isAd2dpConnecting && devName?.isNotEmpty() == true) devName else ""
                    if (name.isEmpty()) {
                        name = resources.getString(R.string.device_disconnected)
                    }
                    mConnection?.text = name
                })
                bluetoothModel.phoneBattery.observe(viewLifecycleOwner, Observer<String> { battery ->
                    try {
                        // Parsed as base 10; a value such as "" or "80%" throws, the exception is
                        // swallowed and the bar keeps its old level.
                        val level = battery.toInt(10)
                        Log.e("Qin", "------phoneBattery $level")
                        (requireView().findViewById<View>(R.id.style_btav_battery) as? ProgressBar)?.progress = level
                    } catch (e: Exception) {

                    }
                })
                bluetoothModel.phoneSignal.observe(viewLifecycleOwner, Observer<Int> {

                })
            }
        })

    }

    /**
     * Together with onResume and onPause, this keeps the icon handler registered only while the
     * fragment is both resumed and visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            MusicRes.require().removeUpdateBtAvIconHandler(this)
        } else {
            MusicRes.require().addUpdateBtAvIconHandler(this)
        }
    }

    override fun onResume() {
        MusicRes.require().addUpdateBtAvIconHandler(this)
        super.onResume()
    }

    override fun onPause() {
        MusicRes.require().removeUpdateBtAvIconHandler(this)
        super.onPause()
    }

    override fun onUpdate(icon: Bitmap) {

    }

}
