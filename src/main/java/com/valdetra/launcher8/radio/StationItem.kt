/*
 * Binds one radio station row in a list: a two-digit position number, a selected state, the
 * frequency text and unit, and a title and cover looked up by the current city and frequency. The
 * title and cover lookup runs in a coroutine, and a marker kept in the row's tag makes sure only
 * the newest bind writes its results. A click sends the station's band and channel id to the radio
 * controller.
 */
package com.valdetra.launcher8.radio

import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.radio.entities.Station
import com.valdetra.radio.provider.RadioProviderUtils
import com.valdetra.utils.BitmapUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import qin.widgets.NumberView
import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

class StationItem : Node<Station>() {
    override fun getViewType() = R.layout.radio_item_layout

    override fun onBindViewHolder(holder: ViewHolder) {
        val tensView = holder.findViewById<NumberView>(R.id.station_item_number_h)
        val onesView = holder.findViewById<NumberView>(R.id.station_item_number_l)
        // The position is shown as two digits, e.g. layoutPosition 11 gives number 12, so the tens
        // view shows 1 and the ones view shows 2.
        val number = holder.layoutPosition + 1
        tensView?.setNumberDrawable(number / 10)
        onesView?.setNumberDrawable(number % 10)

        // The number is set before this check, so a row without data still shows its position.
        val item = data ?: return

        with(holder.itemView) {
            val radioModel = LauncherApplication.me.radioModel
            // Both the channel id and the frequency must equal the model's current values, so a
            // station on the same frequency with another id stays unselected.
            val isSelected = radioModel.mChannel.value == item.id &&
                    radioModel.mFreq.value == item.freq
            Log.e("radio", "--------------- $item isSelected : $isSelected")
            this.isSelected = isSelected
        }
        holder.setTextView(R.id.station_item_freq, RadioUtils.freq2Text(item.freq))
        holder.setTextView(R.id.station_item_unit, RadioUtils.unitOfFreq(item.freq))

        val city = LauncherApplication.me.mainModel.city.value
        Log.e("radio", "--------------- item : $city")
        // Marks this bind, so a lookup of an earlier bind of this recycled row that ends late is dropped.
        val bind = Any().also { holder.itemView.tag = it }
        if (city != null) {
            // The lookup runs on the IO dispatcher, and the title and cover are set back on Main.
            // A row with no record for this city and frequency gets the placeholder and default icon.
            CoroutineScope(Dispatchers.IO).launch {
                val stations = RadioProviderUtils.findRadioByCityAndFreq(
                    holder.itemView.context.contentResolver, city, item.freq
                )
                val radioStation = stations.firstOrNull()
                // The cover name gets ".png" appended; a missing cover or a load that returns null
                // leaves the bitmap null, which later picks the default icon.
                val bitmap = radioStation?.cover?.let { BitmapUtils.loadBitmap(it + ".png") }
                CoroutineScope(Dispatchers.Main).launch {
                    // The check uses identity (!==), so only the marker object created by this
                    // bind passes.
                    if (holder.itemView.tag !== bind) return@launch
                    holder.setTextView(R.id.station_item_title, radioStation?.title ?: "_ _ _ _ ")

                    if (bitmap == null) holder.setImageView(R.id.station_item_cover, R.drawable.radio_station_icon)
                    else holder.setImageViewWithBimap(
                        R.id.station_item_cover, bitmap
                    )
                }
            }
        } else {
            // Without a city no lookup runs, and the placeholder and icon also overwrite what a
            // recycled row showed before.
            holder.setTextView(R.id.station_item_title, "_ _ _ _ ")
            holder.setImageView(R.id.station_item_cover, R.drawable.radio_station_icon)
        }
    }

    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        // Both controller calls are skipped when the manager returns no radio controller; the band
        // is sent before the channel.
        val item = data ?: return
        AutoManager.requestInstance().radioController?.toBand(item.band)
        AutoManager.requestInstance().radioController?.toChannel(item.id)
    }
}
