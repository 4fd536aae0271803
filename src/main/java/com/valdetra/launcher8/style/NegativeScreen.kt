/*
 * A launcher home screen that shows a speed dashboard: three digit views and two round meters, a
 * frame animation whose step grows with speed, a trip line chart, a compass, a volume indicator, a
 * Bluetooth icon and a media card chosen by the active app. Values come from application-wide view
 * models, observed with the view lifecycle, and from mListener, which is registered in onResume
 * after a 1500 ms meter sweep and removed in onPause. Speed flows through updateSpeed, which sets
 * the digits and meters and the frame step `space`; fixLevel then advances the animation every 40
 * ms on mHandler. Changes to appId are debounced through mh and end in fixFragment, which swaps
 * the card inside R.id.media_widget.
 */
package com.valdetra.launcher8.style

import android.content.Context
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.PorterDuff
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.MainActivity
import com.valdetra.launcher8.R
import com.valdetra.launcher8.style.negative.NegativeBtMusic
import com.valdetra.launcher8.style.negative.NegativeMedia
import com.valdetra.launcher8.style.negative.NegativeMusic
import com.valdetra.launcher8.style.negative.NegativeOnline
import com.valdetra.launcher8.style.negative.NegativeRadio
import com.valdetra.launcher8.views.CompassView
import com.valdetra.launcher8.views.GravityBarRenderer
import com.valdetra.launcher8.views.VisualzerView
import com.valdetra.manger.AutoManager
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.sound.SoundModel
import com.valdetra.utils.BitmapUtils
import com.valdetra.utils.Utils
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import qin.skin.SkinCore
import qin.widgets.NumberView
import qin.widgets.meter.Meter
import qin.widgets.meter.adapter.RoundLevelAdapter
import syu.base.BaseFragment
import syu.utils.SystemUiHider

class NegativeScreen : BaseFragment(R.layout.auto_style_host_negative) {

    /**
     * Both meters always get the same tick, speed * 1000, so 60 becomes 60000; they differ only in
     * the adapter flag set in onViewCreated.
     */
    private var speedLevel: Meter? = null
    private var speedPointer: Meter? = null
    /**
     * Hundreds, tens and units digits of the speed, filled by updateSpeed.
     */
    private var mSpeedH: NumberView? = null
    private var mSpeedM: NumberView? = null
    private var mSpeedL: NumberView? = null

    /**
     * Kept so onSpeedListChanged can raise the Y maximum after initLineChart has set it up.
     */
    var xAxis: XAxis? = null
    var yAxis: YAxis? = null


    private var mVisualzerView: VisualzerView? = null

    /**
     * A 100x100 fill bitmap: a horizontal purple-to-green gradient multiplied by a vertical white
     * fade from alpha 0x9F to 0. The lazy delegate makes initLineChart and every
     * onSpeedListChanged call share this one instance.
     */
    val drawable: BitmapDrawable by lazy {
        val shader = ComposeShader(
            LinearGradient(
                0f,
                0f,
                100f,
                0f,
                Color.parseColor("#9C27B0"),
                Color.parseColor("#4CAF50"),
                Shader.TileMode.CLAMP
            ),
            LinearGradient(
                0f,
                0f,
                0f,
                100f,
                Color.parseColor("#9FFFFFFF"),
                Color.parseColor("#00FFFFFF"),
                Shader.TileMode.CLAMP
            ),
            PorterDuff.Mode.MULTIPLY
        )
        BitmapDrawable(BitmapUtils.createBitmap(100f, 100f, shader))
    }

    /**
     * All three models come from LauncherApplication.me's provider, not from this fragment, so
     * they outlive its view.
     */
    val mainModel: MainModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(MainModel::class.java)
    }
    val bluetoothModel: BluetoothModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(BluetoothModel::class.java)
    }
    val soundModel: SoundModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(SoundModel::class.java)
    }

    /**
     * Each card is built once, on first selection by checkCardFragment, and the same instance is
     * handed to replayContent each time.
     */
    private val negativeMusic: NegativeMusic by lazy {
        NegativeMusic()
    }
    private val negativeMedia: NegativeMedia by lazy {
        NegativeMedia()
    }
    private val negativeBtMusic: NegativeBtMusic by lazy {
        NegativeBtMusic()
    }
    private val negativeRadio: NegativeRadio by lazy {
        NegativeRadio()
    }
    private val negativeOnline: NegativeOnline by lazy {
        NegativeOnline()
    }

    private var systemUiHider: SystemUiHider? = null
    /**
     * onBearingChanged indexes this array modulo its size.
     */
    private val mBearingName: Array<String> by lazy {
        resources.getStringArray(R.array.direction)
    }

    /**
     * Splits the speed into digits: 87 gives H=0, M=8, L=7, so H is hidden; 5 hides both H and M,
     * and units always stay visible. With notify false, only the meters move.
     */
    fun updateSpeed(speed: Int, notify: Boolean = true) {
        val speedH = speed / 100
        val speedM = (speed / 10) % 10
        val speedL = speed % 10
        if (notify) {
            mSpeedH?.let {
                it.setNumberDrawable(speedH, mGetDrawable)
                it.visibility = if (speedH == 0) View.GONE else View.VISIBLE
            }
            mSpeedM?.let {
                it.setNumberDrawable(speedM, mGetDrawable)
                it.visibility =
                    if (speedM == 0 && speedH == 0) View.GONE else View.VISIBLE
            }
            mSpeedL?.setNumberDrawable(speedL, mGetDrawable)
        }
        speedLevel?.updateTick(speed * 1000)
        speedPointer?.updateTick(speed * 1000)
        // The step is only retargeted once the startup sweep is over, so the 240 sweep never sets
        // it. A speed of 0 leaves the last step in place: 60 gives (1 + 5.5) = 6, and 120 gives
        // 12.
        if (isReady) {
            if (speed > 0) {
                space = (1 + speed * (11 / 120f)).toInt()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.e("Home", "------------>>> Negative  this: $this")
        systemUiHider = SystemUiHider(view)
        mSpeedH = view.findViewById(R.id.speed_value_h)
        mSpeedM = view.findViewById(R.id.speed_value_m)
        mSpeedL = view.findViewById(R.id.speed_value_l)
        speedLevel = view.findViewById(R.id.style_speed_level)
        speedPointer = view.findViewById(R.id.style_speed_pointer)
        mAnim = view.findViewById(R.id.style_negative_animation)
        // The level meter and the pointer meter each turn their own drawable into a bitmap and
        // differ only in the adapter's boolean.
        speedLevel?.let {
            val drawable =
                resources.getDrawable(R.drawable.style_negative_speed_level, null)
            val bitmap = BitmapUtils.drawable2Bitmap(drawable)
            it.setAdapter(RoundLevelAdapter(true, bitmap))
        }
        speedPointer?.let {
            val drawable =
                resources.getDrawable(R.drawable.style_negative_speed_pointer, null)
            val bitmap = BitmapUtils.drawable2Bitmap(drawable)
            it.setAdapter(RoundLevelAdapter(false, bitmap))
        }
        // Tapping the volume block asks the sound controller, when there is one, to show its
        // volume bar.
        view.findViewById<View>(R.id.style_negative_vol_layout).setOnClickListener {
            val soundController = AutoManager.requestInstance().soundController
            soundController?.volBarUi(true)
        }
        mLineChart = view.findViewById(R.id.style_speed_linechat)
        initLineChart()

        mVisualzerView = view.findViewById(R.id.style_test)
        mVisualzerView?.renderer = GravityBarRenderer(4, 2, 64, true, true, false, true)
        // This observer computes the card but does not use the result; the swap itself is driven
        // by the appId observer further down.
        mainModel.appId.observe(viewLifecycleOwner) { appId ->
            checkCardFragment()
        }

        // Both volume and mute rerun fixVolume, because the shown value depends on both.
        soundModel.mCurrentVol.observe(viewLifecycleOwner) {
            fixVolume.run()
        }
        soundModel.isMute.observe(viewLifecycleOwner) {
            fixVolume.run()
        }
        soundModel.spectrumData.observe(viewLifecycleOwner) {
            // Spectrum frames are dropped while not resumed; a frame averages entries 5 and 6,
            // clamps a negative result to 0, scales it by 50 and normalises it before feeding the
            // visualizer.
            if (isResumed && it != null) {
                if (it.isNotEmpty()) {
                    val value =
                        (((it[5] + it[6]).div(2).let { if (it < 0) 0 else it }) * 50f).toInt()

                    mVisualzerView?.update(value / 8388607f)
                }
            }
        }

        bluetoothModel.bluetoothState.observe(viewLifecycleOwner) {
            // A null state counts as -1. States 0, 1 and 6 show the bt_n icon; every other value,
            // -1 included, shows bt_p.
            val id = when (it ?: -1) {
                0 -> 0
                1, 6 -> 0
                else -> 1
            }
            val drawable = if (id == 0) R.drawable.style_negative_bt_n
            else R.drawable.style_negative_bt_p
            (requireView().findViewById<View>(R.id.style_negative_bt_status) as? ImageView)
                ?.setImageResource(drawable)
        }
        // Each appId change cancels any pending swap and reposts it 500 ms later, so quick
        // successive changes end in a single fixFragment.
        mainModel.appId.observe(viewLifecycleOwner) {
            mh?.removeCallbacks(fixFragment)
            mh?.postDelayed(fixFragment, 500L)
        }
        // A long press opens the wallpaper screen only when the host is MainActivity; returning
        // true consumes the press either way.
        view.setOnLongClickListener {
            (requireActivity() as? MainActivity)?.startWallpaperActivity()
            true
        }
    }

    override fun onResume() {
        // Cancels and reposts the card check 200 ms after resuming, so the card matches the appId
        // that was current while paused.
        mh?.removeCallbacks(fixFragment)
        systemUiHider?.setup()
        mh?.postDelayed(fixFragment, 200)
        super.onResume()
        if (animDrawable == null) {
            // The frames load off the main thread with the context taken here; the image is set on
            // the UI thread once loading is done, unless the fragment is destroyed by then.
            val context = requireContext()
            lifecycleScope.launch {
                withContext(Dispatchers.IO) { loadAnimation(context) }
                mAnim?.setImageDrawable(animDrawable)
                mAnim?.setImageLevel(mLevel)
            }
        }
        // With isReady false, onSpeedChanged ignores trip updates and updateSpeed leaves space
        // alone until the delayed block below sets it back to true.
        isReady = false
        // Sweeps both meters to 240 without touching the digits or space; after 1500 ms the real
        // mSpeed is restored, and the animation that onPause stopped runs again while moving.
        updateSpeed(240, false)
        mHandler.postDelayed({
            updateSpeed(mSpeed)
            isReady = true
            // fixLevel is only restarted here when already moving; otherwise onSpeedChanged starts
            // it on the first move above zero.
            if (mSpeed > 0) mHandler.postDelayed(fixLevel, 20)
            LauncherApplication.me.mTripManager.addOnTripListener(mListener)
        }, 1500)
    }

    /**
     * Frame animation state: mLevel is the shown frame, space its step per 40 ms tick, and mSpeed
     * the last speed accepted by onSpeedChanged. mSpace walks one unit per tick toward space.
     */
    var mAnim: ImageView? = null
    var isReady = false
    private var animDrawable: LevelListDrawable? = null
    val mHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }
    val LEVEL_CNT = 113
    val delay = 40L
    var mLevel = 0
    var mSpeed = 0
    var space = 1
    var mSpace = 1

    override fun onPause() {
        mh?.removeCallbacks(fixFragment)
        // Drops a pending end of the startup sweep and stops the level animation.
        mHandler.removeCallbacksAndMessages(null)
        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
        systemUiHider?.clear()
        super.onPause()
    }

    /**
     * Runs on the IO dispatcher from onResume and returns at once after the first load. Frames are
     * looked up by name with a three-digit index, for example style_negative_animation_007, and
     * each is stored as its own level.
     */
    fun loadAnimation(context: Context) {
        if (animDrawable != null) {
            return
        }
        animDrawable = LevelListDrawable()
        for (i in 0..LEVEL_CNT) {
            val id = context.resources.getIdentifier(
                String.format(Locale.US, "style_negative_animation_%03d", i),
                "drawable",
                context.packageName
            )
            val drawable: Drawable = context.resources.getDrawable(id, null)
            animDrawable?.addLevel(i, i, drawable)
        }
    }

    /**
     * appId 1 selects radio, 3 Bluetooth music, 10 media and 7 online; null or any other value
     * selects the music card.
     */
    private fun checkCardFragment(): BaseFragment {
        return when (mainModel.appId.value) {
            1 -> negativeRadio
            3 -> negativeBtMusic
            10 -> negativeMedia
            7 -> negativeOnline
            else -> negativeMusic
        }
    }

    /**
     * Logs the card currently in R.id.media_widget and the wanted card, then hands the wanted one
     * to replayContent with fade animations.
     */
    internal fun fixFragment() {
        val currFragment = currentShowFragment(childFragmentManager, R.id.media_widget)
        val toFragment = checkCardFragment()
        Log.e("Home", "fixFragment  from: $currFragment  to: $toFragment")
        replayContent(
            R.id.media_widget, toFragment, R.anim.fade_enter, R.anim.fade_exit
        )
    }

    val mSkinCore: SkinCore by lazy {
        SkinCore.skinCore()
    }
    /**
     * Resolves a digit image from the skin by name, prefix plus digit, so prefix "n" and 7 ask for
     * "n7". The prefix comes from the caller, and the !! throws when the skin lacks that name.
     */
    private val mGetDrawable: (img: Int, prefix: String) -> Drawable =
        { img, prefix ->

            mSkinCore.skinDelegate.getDrawable(prefix + img, "drawable")!!
        }

    /**
     * The swap runs only once the view lifecycle is resumed, so a post that fires while paused
     * waits until then.
     */
    private val fixFragment: Runnable = Runnable {
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            fixFragment()
        }
    }

    /**
     * Mute forces volume 0. Levels 1..18 blend blue to green and 19..36 blend green to red, so 27
     * blends with step 9 of 18; 0 and anything above 36 show opaque mid grey. The text is two
     * digits, so 5 shows "05", and it turns red at 0.
     */
    private val fixVolume: Runnable = Runnable {
        var volume = soundModel.mCurrentVol.value ?: 0
        if (soundModel.isMute.value == true) {
            volume = 0
        }
        val color = when (volume) {
            in 1..18 -> Utils.blendColor(Color.BLUE, Color.GREEN, volume, 18)

            in 19..36 -> Utils.blendColor(Color.GREEN, Color.RED, volume - 18, 18)

            else -> Color.argb(1f, 0.5f, 0.5f, 0.5f)
        }
        requireView().findViewById<View>(R.id.style_negative_vol_color).background =
            ColorDrawable(color)
        (requireView().findViewById<View>(R.id.style_negative_vol) as? TextView)?.let {
            it.text = String.format("%02d", volume)

            it.setTextColor(if (volume == 0) Color.RED else Color.WHITE)
        }
    }

    var mLineChart: LineChart? = null
    var testSpeed = 0

    /**
     * Feeds mListener a fake speed every second, stepping by 3 modulo 130: 0, 3, …, 129, then (129
     * + 3) % 130 = 2.
     */
    val test: Runnable = object : Runnable {
        override fun run() {
            mListener.onSpeedChanged(testSpeed)
            testSpeed = (testSpeed + 3) % 130
            mHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Advances the frame by space and wraps at LEVEL_CNT: mLevel 110 with space 6 gives 116 % 113
     * = 3. Removing the runnable before reposting keeps only one tick pending.
     */
    val fixLevel: Runnable = object : Runnable {
        override fun run() {
            if (mSpace != space) {
                if (mSpace > space) {
                    mSpace--
                } else if (mSpace < space) {
                    mSpace++
                }
            }
            mLevel = (mLevel + space) % LEVEL_CNT
            mAnim?.setImageLevel(mLevel)
            mHandler.removeCallbacks(this)
            mHandler.postDelayed(this, delay)
        }
    }

    /**
     * Its callbacks use requireView, so they rely on being registered only between the delayed
     * onResume block and onPause.
     */
    val mListener: TripManager.SimpleTripListener = object : TripManager.SimpleTripListener() {
        override fun onUnitChanged(unit: Int) {
            val text =
                getText(if (unit == 1) R.string.speed_unit_mi_h else R.string.speed_unit_km_h)
            (requireView().findViewById<View>(R.id.style_negative_average_unit) as? TextView)?.text = text
            (requireView().findViewById<View>(R.id.style_negative_speed_unit) as? TextView)?.text = text
            (requireView().findViewById<View>(R.id.style_negative_mileage_unit) as? TextView)
                ?.text = getText(if (unit == 1) R.string.trip_unit_mi else R.string.trip_unit_km)
        }

        override fun onBearingChanged(bearing: Int) {
            requireView().findViewById<CompassView>(R.id.style_compass).setBearing(bearing)
            // Folds the bearing by one turn only. Then 100 gives index (122.5 / 45) = 2, and 350
            // gives 8, which the modulo wraps into the array.
            val wrapped = if (bearing >= 360) {
                bearing - 360
            } else if (bearing < 0) {
                bearing + 360
            } else {
                bearing
            }
            val index = ((wrapped + 22.5) / 45f).toInt()
            requireView().findViewById<TextView>(R.id.compass_bearing_title).let { textView ->
                mBearingName.let {
                    textView.text = "${it[index % it.size]}    ${wrapped}°"
                }
            }
        }

        // Formats with US locale to two decimals, so 3.5 shows "3.50".
        override fun onMileageChanged(mileage: Float) {
            super.onMileageChanged(mileage)
            (requireView().findViewById<View>(R.id.style_negative_mileage) as? TextView)?.let {
                it.text = String.format(Locale.US, "%.2f", mileage)
            }
        }

        override fun onDurationChanged(duration: Long) {
            super.onDurationChanged(duration)
            // Whole minutes, e.g. 5,400,000 ms gives 90, shown as "01" hours and "30" minutes.
            val minutes = duration / 1000 / 60

            (requireView().findViewById<View>(R.id.style_negative_mileage_duration) as? TextView)?.let {
                it.text = String.format(Locale.US, "%02d", minutes / 60)
            }
            (requireView().findViewById<View>(R.id.style_negative_mileage_duration_min) as? TextView)?.let {
                it.text = String.format(Locale.US, "%02d", minutes % 60)
            }
        }

        override fun onAverageSpeedChanged(speed: Int) {
            super.onAverageSpeedChanged(speed)
            (requireView().findViewById<View>(R.id.style_negative_average) as? TextView)?.let {
                it.text = "$speed"
            }
        }

        override fun onSpeedChanged(speed: Int) {
            // Speeds are ignored until the startup sweep ends, while not resumed, or when equal to
            // the last accepted value.
            if (!isReady) return
            if (mSpeed != speed && isReady && isResumed) {
                updateSpeed(speed)
                // The animation starts when moving begins and stops when speed drops to zero or
                // below; mSpeed then keeps every new speed.
                if (mSpeed <= 0 && speed > 0) {
                    mHandler.removeCallbacks(fixLevel)
                    mHandler.postDelayed(fixLevel, 20)
                } else if (mSpeed > 0 && speed <= 0) {
                    mHandler.removeCallbacks(fixLevel)
                }
                mSpeed = speed
            }
        }

        override fun onSpeedListChanged(list: ArrayList<Int>) {
            // Whenever an entry beats the running max, the max becomes that entry plus 10: [40,
            // 45, 30] gives 50, because 45 is below 50. The axis maximum is only ever raised,
            // never lowered.
            var max = 0
            list.forEach {
                if (max < it) {
                    max = it + 10
                }
            }
            if (max > yAxis?.mAxisMaximum ?: 0f) {
                yAxis?.mAxisMaximum = max.toFloat()
            }
            mLineChart?.let {
                // 创建数据集
                val entries = list.reversed().mapIndexed { index, value ->
                    Entry(
                        index.toFloat(),
                        value.toFloat()
                    )
                }
                val dataSet = LineDataSet(entries, "D0")

                // 设置折线图样式
                dataSet.setMode(LineDataSet.Mode.LINEAR)
                dataSet.fillDrawable = drawable
                dataSet.setDrawFilled(true)
                dataSet.setDrawValues(false)
                dataSet.setDrawCircleHole(false)
                dataSet.setDrawCircles(false)

                // 设置数据
                val lineData = LineData(dataSet)

                it.data = lineData
                it.postInvalidate()
            }
        }
    }

    /**
     * Sets fixed chart styling and a flat placeholder from x 0 to 30 at y 0, drawn only as the
     * gradient fill with a transparent line.
     */
    private fun initLineChart() {
        // 禁用背景
        mLineChart?.setBackgroundColor(Color.TRANSPARENT)
        // 禁用描述
        mLineChart?.description?.isEnabled = false
        // 禁用缩放和拖动
        mLineChart?.setScaleEnabled(false)
        mLineChart?.setTouchEnabled(false)

        // 获取X轴并禁用网格线
        xAxis = mLineChart?.xAxis
        xAxis?.setDrawGridLines(false)
        xAxis?.setDrawAxisLine(false)
        xAxis?.position = XAxis.XAxisPosition.BOTTOM
        xAxis?.axisLineColor = Color.parseColor("#66989494")
        xAxis?.textColor = Color.TRANSPARENT

        // 禁用右侧Y轴
        mLineChart?.axisRight?.isEnabled = false

        // 获取左侧Y轴并设置标签数量和样式
        yAxis = mLineChart?.axisLeft
        // The Y range starts at 0..80 with exactly four labels, sized at two-thirds of the trip
        // text dimension.
        yAxis?.axisMinimum = 0f
        yAxis?.mAxisMaximum = 80f
        yAxis?.axisLineColor = Color.parseColor("#66989494")
        yAxis?.textColor = Color.parseColor("#C4C0C0")
        yAxis?.textSize =
            resources.getDimension(R.dimen.style_host_trip_textsize_min) * 2 / 3f
        yAxis?.setLabelCount(4, true)


        val list = arrayListOf<Entry>(
            Entry(0f, 0f),
            Entry(30f, 0f),
        )


        // 创建数据集
        val dataSet = LineDataSet(list, "D0")
        dataSet.setDrawHighlightIndicators(false)
        // 设置折线图样式
        dataSet.setMode(LineDataSet.Mode.LINEAR)
        dataSet.setDrawValues(false)
        dataSet.setDrawCircleHole(false)
        dataSet.setDrawCircles(false)
        dataSet.color = Color.TRANSPARENT
        dataSet.fillDrawable = drawable
        dataSet.setDrawFilled(true)
        // 设置图例可见性
        mLineChart?.legend?.isEnabled = false


        // 设置数据
        val lineData = LineData(dataSet)

        mLineChart?.data = lineData

        // The listener keeps firing until the chart has a size. Then it sets the renderer shader
        // to a gradient across the content width and recolours the data sets, and it removes
        // itself so this happens only once.
        mLineChart?.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                mLineChart?.let {
                    if (it.width > 0 && it.height > 0) {
                        it.renderer?.paintRender?.shader = LinearGradient(
                            0f, 0f, it.contentRect.width().toFloat(), 0f,
                            Color.parseColor("#9C27B0"), Color.parseColor("#4CAF50"),
                            Shader.TileMode.CLAMP
                        )
                        (it.data as LineData).dataSets?.forEach {
                            if (it is LineDataSet) {
                                it.color = ColorTemplate.getHoloBlue()
                            }
                        }
                        it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            }
        })
    }
}
