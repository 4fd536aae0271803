/*
 * Shows the current time as five images laid out left to right: two hour digits, a separator and
 * two minute digits. At construction it loads eleven drawables named by the prefix plus 0 to 10,
 * with index 10 as the separator, and builds the five ImageViews. Attaching to a window starts a
 * main-thread coroutine that reads the clock once a second and swaps the digit drawables.
 * Detaching cancels it, so each attach starts a fresh loop.
 */
package com.valdetra.launcher8.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.format.DateFormat
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.valdetra.launcher8.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Calendar

/**
 *Time controls
 */
class TimeView : LinearLayout {
    /**
     * Indexed by digit value, so numImages[d] is the picture for digit d, and index 10 holds the
     * separator.
     */
    private val numImages: MutableList<Drawable> = mutableListOf()
    /**
     * Holds five views after construction: indices 0 and 1 for the hour digits, 2 for the
     * separator, and 3 and 4 for the minute digits.
     */
    private var itemImageViews: MutableList<ImageView> = mutableListOf()
    /**
     * Null until the first attach, and replaced with a new scope on every attach.
     */
    private var coroutineScope: CoroutineScope? = null
    var prefix = "time_"

    constructor(context: Context?) : this(context, null)
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        this.orientation = HORIZONTAL
        initView(context,attrs)
    }

    private fun initView(context: Context? ,attrs: AttributeSet?) {

        val array = context?.obtainStyledAttributes(attrs, R.styleable.TimeView)
        // Falls back to the default prefix when the attribute is absent or no context was given,
        // so the resource names become time_0 through time_10.
        prefix = array?.getString(R.styleable.TimeView_time_prefix) ?: "time_"
        array?.recycle()

        //Get image resources, digits 0-9 and splitters
        for (i in 0 until 11) {
            // With the default prefix, i = 3 looks up the drawable named time_3 in the app's own
            // package.
            val resId = resources.getIdentifier(prefix + "${i}", "drawable", context?.packageName)
            val drawable = resources.getDrawable(
                resId, null
            )
            numImages.add(drawable)
        }

        //Matching images, 01: 10 and separators
        for (j in 0 until 5) {
            val imageView = ImageView(context)
            val params = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            )
            imageView.layoutParams = params
            if (j == 2) {
                //divider
                imageView.setImageDrawable(numImages[10])
            } else {
                imageView.setImageDrawable(numImages[0])
            }
            itemImageViews.add(imageView)
            addView(imageView)
        }

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Dispatchers.Main keeps every setImageDrawable call on the UI thread.
        coroutineScope = CoroutineScope(Dispatchers.Main)
        coroutineScope?.launch {
            do {
                //Returns a Boolean to determine whether it is in 24H or 12H format
                val is24HoursFormat = DateFormat.is24HourFormat(context)
                //get the current time object
                val calendar = Calendar.getInstance()
                //Get the current hour 24h format, hourly
                val hours = if (is24HoursFormat) calendar[Calendar.HOUR_OF_DAY] else calendar[Calendar.HOUR].let { if (it == 0) 12 else it }
                //Get the current minute
                val minute = calendar[Calendar.MINUTE]
                //Adjust hour image
                val hoursStr = hours.toString()
                val chars = hoursStr.toCharArray()
                // Each character of the hour becomes one digit index. In 12-hour mode
                // Calendar.HOUR ranges from 0 to 11; its 0 (noon and midnight) shows as 12.
                val hourArray = chars.map { Integer.parseInt(it.toString()) }
                // A one-digit hour is padded with a leading zero image: at 9 o'clock hourArray is
                // [9], so the views show 0 and 9, while at 14 it is [1, 4] and both digits are
                // used directly.
                if (hourArray.isNotEmpty()) {
                    if (hourArray.size < 2) {
                        itemImageViews[0].setImageDrawable(numImages[0])
                        itemImageViews[1].setImageDrawable(numImages[hourArray[0]])
                    } else {
                        for (i in 0 until 2) {
                            itemImageViews[i].setImageDrawable(numImages[hourArray[i]])
                        }
                    }
                }

                //Adjust minute image
                val minuteStr = minute.toString()
                val minuteChars = minuteStr.toCharArray()
                val minuteArray = minuteChars.map { Integer.parseInt(it.toString()) }
                if (minuteArray.isNotEmpty()) {
                    // Minutes are padded the same way: minute 5 shows 0 then 5, and minute 42
                    // shows 4 then 2.
                    if (minuteArray.size < 2) {
                        itemImageViews[3].setImageDrawable(numImages[0])
                        itemImageViews[4].setImageDrawable(numImages[minuteArray[0]])
                    } else {
                        for (i in 3 until 5) {
                            // Subtracting 3 maps view indices 3 and 4 onto the first and second
                            // minute digit.
                            itemImageViews[i].setImageDrawable(numImages[minuteArray[i - 3]])
                        }
                    }
                }

                //separators
                itemImageViews[2].setImageDrawable(numImages[10])
                postInvalidate()
                // The delay suspends rather than blocks, and it is where a cancel from
                // onDetachedFromWindow ends the endless loop.
                delay(1000L)
            } while (true)
        }


    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the once-a-second loop so it no longer updates a view that is off screen.
        coroutineScope?.cancel()
    }
}
