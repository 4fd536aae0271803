/*
 * Shows one RadioStation in the same row layout: its index, frequency text and unit, a disabled
 * favorite button, and a title and cover that RadioRes delivers for the frequency and city. While
 * the row is bound, only the model's frequency is observed. When it equals the station's freq, the
 * play_anim view is shown and its animation runs; otherwise it is hidden and stopped. Unbinding
 * removes the observer and clears viewHolder, and the RadioRes callback uses that field to discard
 * late results. A click picks a band from the frequency, then tunes to that frequency.
 */
package com.valdetra.launcher8.style.media.content

import android.graphics.drawable.AnimationDrawable
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.launcher8.utils.RadioRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.radio.entities.RadioStation
import com.valdetra.utils.Utils
import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

class StationItem(

) : Node<RadioStation>() {

    private var viewHolder: ViewHolder? = null


    override fun getViewType(): Int {
        return R.layout.style_radio_item_layout
    }

    /**
     * Set to the favor button of the row from the most recent bind.
     */
    private var favorite: Button?=null

    override fun onBindViewHolder(holder: ViewHolder) {

        //#### 以下初始化序号数据
        holder.setTextView(R.id.music_item_index, String.format("%02d", holder.layoutPosition + 1))
        holder.itemView.isSelected = false
        //#### 移除所有的监听
        radioModel.mFreq.removeObserver(freqChanged)
        //#### 记录当前 holder
        viewHolder = holder

        favorite =holder.findViewById<Button?>(R.id.favor)
        // The button only reflects the favorite flag here; it is disabled, and it is selected only
        // when favorite is true, so null data or a null flag leave it unselected.
        favorite?.isEnabled=false
        favorite?.isSelected=data?.favorite==true
        //#### 以下根据这一行的数据配置 数据
        getData()?.run {

            //添加监听
            radioModel.mFreq.observeForever(freqChanged)

            //频率文本
            holder.setTextView(R.id.music_item_title, RadioUtils.freq2Text(freq!!))
            //频率单位
            holder.setTextView(R.id.music_item_unit, freq?.let { RadioUtils.unitOfFreq(it) ?: "" } ?: "")

            val area = LauncherApplication.me.mainModel.city.value
            Log.e("radio", "--------------- item : " + area)
            // The lookup uses the same city fallback, "DEF", when no city value is set.
            RadioRes.require().handleRadio(freq, area?:"DEF") { station, bitmap ->
                // A result that arrives after the row went to another node is dropped.
                if (viewHolder !== holder) return@handleRadio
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
        radioModel.mFreq.removeObserver(freqChanged)
        viewHolder = null
    }

    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        getData()?.run {
            // switch to the band matching the station frequency before tuning
            AutoManager.requestInstance().radioController?.toBand(
                if (RadioUtils.isFmFreq(freq!!))
                    65536 else 0
            )
            // The band request goes out first, then Utils.sleep(200) runs, and the frequency
            // request comes after it.
            Utils.sleep(200)
            AutoManager.requestInstance().radioController?.toFreq(freq!!)
        }
    }

    /**
     * 频率变更监听
     */
    private val freqChanged = Observer<Int> { freq ->
        if (data == null || viewHolder == null) return@Observer
        // Example: if the model frequency equals data.freq, the indicator is shown and started;
        // any other value hides and stops it.
        val selected = freq == data?.freq
        // Nothing happens if the row has no play_anim view.
        viewHolder?.findViewById<View>(R.id.play_anim)?.let {
            it.visibility = if (selected) View.VISIBLE else View.GONE
            (it.background as AnimationDrawable).run {
                if (selected) start() else stop()
            }
        }
    }

    private val radioModel: RadioModel
        get() = LauncherApplication.me.radioModel

}
