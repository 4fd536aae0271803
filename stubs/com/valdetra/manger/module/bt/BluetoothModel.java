// Stand-in for the car MCU service's Bluetooth model: the phone and BT music state the car reports.
// Java, because callers use isCalling both as a field and as isCalling().
package com.valdetra.manger.module.bt;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.Collections;
import java.util.List;

public class BluetoothModel extends ViewModel {
    /** The phone link state: 0 disconnected, 2 connected; other values are intermediate states. */
    public final MutableLiveData<Integer> bluetoothState = new MutableLiveData<>(0);
    public final MutableLiveData<Boolean> isA2dpConnected = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> isCalling = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> connected = new MutableLiveData<>(false);
    /** Several phones connected at once; then mDevices describes them. */
    public final MutableLiveData<Boolean> isMultiDevice = new MutableLiveData<>(false);
    public final MutableLiveData<List<SlaveDevice>> mDevices = new MutableLiveData<>(Collections.emptyList());
    /** The name of the connected phone in single-device mode. */
    public final MutableLiveData<String> connectedDevName = new MutableLiveData<>("");
    /** The phone battery level as a decimal string. */
    public final MutableLiveData<String> phoneBattery = new MutableLiveData<>();
    public final MutableLiveData<Integer> phoneSignal = new MutableLiveData<>();

    // BT music (A2DP / AVRCP)
    public final MutableLiveData<String> title = new MutableLiveData<>("");
    public final MutableLiveData<String> artist = new MutableLiveData<>("");
    /** Path of the cover art file the phone sent, empty when there is none. */
    public final MutableLiveData<String> iconPath = new MutableLiveData<>("");
    /** Track length and position in milliseconds. */
    public final MutableLiveData<Integer> totalTime = new MutableLiveData<>(0);
    public final MutableLiveData<Integer> playTime = new MutableLiveData<>(0);
    /** Takes a new value each time the phone changes track. */
    public final MutableLiveData<Integer> trackChanged = new MutableLiveData<>();

    public MutableLiveData<Boolean> isCalling() {
        return isCalling;
    }

    /** True while a phone is connected (hands-free profile). */
    public MutableLiveData<Boolean> isConnected() {
        return connected;
    }

    /** True while the media profile is connected, for reads outside an observer. */
    public boolean isAd2dpConnecting() {
        return Boolean.TRUE.equals(isA2dpConnected.getValue());
    }
}
