// Working replacement for the radio app's client library: one preset slot of the tuner's channel
// list: channel [id], the slot's [key] in the channel table, its frequency [freq] (10 kHz units for
// FM, e.g. 8750, kHz for AM) and its [band] (band group, FM groups from 65536). A slot is the same
// station whatever it is tuned to, so equality is by [key].
package com.valdetra.radio.entities

class Station(val id: Int, val key: Int, val freq: Int, val band: Int) {

    override fun equals(other: Any?): Boolean = other is Station && other.key == key

    override fun hashCode(): Int = key

    override fun toString(): String = "Station(id=$id, key=$key, freq=$freq, band=$band)"
}
