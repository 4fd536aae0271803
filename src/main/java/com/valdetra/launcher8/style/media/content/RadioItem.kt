/*
 * Shows one Station as a list row: its index, frequency text and unit, and a title and cover that
 * RadioRes delivers later for the frequency and the current city. While the row is bound, the item
 * observes the radio model's channel and frequency. The row is selected only when the channel
 * equals the station id and the frequency equals its freq. Unbinding removes both observers and
 * clears viewHolder, which the RadioRes callback checks so that late results are dropped. A click
 * tunes to the station's channel id.
 */
package com.valdetra.launcher8.style.media.content

import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.launcher8.utils.RadioRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.radio.entities.Station
import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

class RadioItem(

) : Node<Station>() {

    /**
     * Holds the bound row, or null after unbind; the observers do nothing while it is null.
     */
    private var viewHolder: ViewHolder? = null


    override fun getViewType(): Int {
        return R.layout.style_radio_item_layout
    }

    override fun onBindViewHolder(holder: ViewHolder) {

        //#### 以下初始化序号数据
        holder.setTextView(R.id.music_item_index, String.format("%02d", holder.layoutPosition + 1))
        // Selection starts cleared; re-adding the observers below sets it again from the model's
        // current values.
        holder.itemView.isSelected = false
        //#### 移除所有的监听
        radioModel.mChannel.removeObserver(channelChanged)
        radioModel.mFreq.removeObserver(freqChanged)
        //#### 记录当前 holder
        viewHolder = holder
        //#### 以下根据这一行的数据配置 数据
        getData()?.run {

            //添加监听
            radioModel.mChannel.observeForever(channelChanged)
            // observeForever delivers the current LiveData value at once if one is set, so
            // selection is restored right away.
            radioModel.mFreq.observeForever(freqChanged)

            //频率文本
            holder.setTextView(R.id.music_item_title, RadioUtils.freq2Text(freq))
            //频率单位
            holder.setTextView(R.id.music_item_unit, RadioUtils.unitOfFreq(freq))

            // A null city falls back to "DEF" for the lookup.
            val area = LauncherApplication.me.mainModel.city.value
            Log.e("radio", "--------------- item : " + area)
            RadioRes.require().handleRadio(freq, area?:"DEF") { station, bitmap ->
                // A result that arrives after the row went to another node is dropped.
                if (viewHolder !== holder) return@handleRadio
                //频率描述
                holder.setTextView(R.id.music_item_artist, station?.title ?: "")
                //描述为空时不显示
                holder.setVisibility(R.id.music_item_artist, if (station?.title.isNullOrEmpty()) View.GONE else View.VISIBLE)
                //频率封面
                holder.setImageViewWithBimap(R.id.music_item_cover, bitmap)
            }
        }

    }


    // The row is recycled or shows another node now: the model stops holding this node and the row.
    override fun onUnbindViewHolder(holder: ViewHolder) {
        radioModel.mChannel.removeObserver(channelChanged)
        radioModel.mFreq.removeObserver(freqChanged)
        viewHolder = null
    }

    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        getData()?.run {
            // Does nothing when radioController is null.
            AutoManager.requestInstance().radioController?.toChannel(id)
        }
    }

    /**
     * 频道变更监听
     */
    private val channelChanged = Observer<Int> { channel ->
        if (data == null || viewHolder == null) return@Observer
        // Example: channel 3 with model freq equal to data.freq and data.id 3 selects the row; if
        // either differs, it is not selected.
        viewHolder?.itemView?.isSelected = channel == data?.id && radioModel.mFreq.value == data?.freq
    }


    /**
     * 频率变更监听
     */
    private val freqChanged = Observer<Int> { freq ->
        if (data == null || viewHolder == null) return@Observer
        // This reads the channel from the model and takes the new frequency from the observer, so
        // both changes follow the same rule.
        viewHolder?.itemView?.isSelected = radioModel.mChannel.value == data?.id && freq == data?.freq
    }

    /**
     * The model is read from the application on every access and is not cached.
     */
    private val radioModel: RadioModel
        get() = LauncherApplication.me.radioModel

}
