/*
 * Shows a color-picking dialog and keeps it in step with the shared vehicle color held in
 * AppViewModel. Color changes from the wheel are posted to the model's mVehicleColor LiveData, and
 * an observer on that LiveData pushes each value back into the wheel and the lightness slider, so
 * the model is the one place the color lives. onStart sizes the window, onViewCreated wires the
 * views and listeners, and onResume resyncs the slider after a short delay.
 */
package com.valdetra.launcher8.style

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import androidx.fragment.app.DialogFragment
import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.OnColorChangedListener
import com.flask.colorpicker.OnColorSelectedListener
import com.flask.colorpicker.slider.LightnessSlider
import com.valdetra.launcher8.AppViewModel
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R

class ColorPicker(
    val confirmCallback: ((ok:Boolean)->Unit)? = null
) : DialogFragment(R.layout.color_picker), OnColorSelectedListener, OnColorChangedListener {

    /**
     * Resolved on first use through the application-wide provider, so every fragment that asks
     * this way shares one AppViewModel and its color.
     */
    private val appModel : AppViewModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(AppViewModel::class.java)
    }

    private var colorPickerView : ColorPickerView? = null
    private var lightnessSlider : LightnessSlider? = null

    override fun onStart() {
        if( null != dialog ){
            dialog?.window?.run {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setDimAmount(0.2f)
            }
            //设置宽度
            val dm = DisplayMetrics()
            //        将获得的数据放进dm对象内
            requireActivity().windowManager.defaultDisplay.getMetrics(dm)
            val params = dialog!!.window!!.attributes
            dialog!!.window!!.attributes = params

            // Each side is the screen size in pixels times a dimension resource read as a float,
            // then truncated to Int.
            dialog!!.window!!.setLayout(
                (dm.widthPixels * resources.getDimension(R.dimen.vechicle_color_dialog_h)).toInt(),
                (dm.heightPixels * resources.getDimension(R.dimen.vechicle_color_dialog_v)).toInt(),
            )
        }
        super.onStart()
    }


    override fun onResume() {
        super.onResume()
        val picker = colorPickerView
        if( null != picker ){
            // The no-argument Handler posts to the calling thread's looper, here the main thread,
            // and 200 ms later copies the wheel's selected color into the slider; nothing runs if
            // the wheel was not found.
            Handler().postDelayed(
                { lightnessSlider?.setColor(picker.getSelectedColor())  },
                200
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        colorPickerView = view.findViewById(R.id.color_picker_view)
        lightnessSlider = view.findViewById(R.id.v_lightness_slider)
        lightnessSlider?.setColorPicker(colorPickerView)
        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed; the true flag
        // passes the color to the wheel's setColor.
        appModel.mVehicleColor.observe(viewLifecycleOwner){
            lightnessSlider?.setColor(it)
            colorPickerView?.setColor(it,true)
        }
        colorPickerView?.addOnColorSelectedListener(this)
        colorPickerView?.addOnColorChangedListener(this)
    }
    /**
     * postValue delivers on the main thread later, and several posts before delivery collapse into
     * the last value.
     */
    override fun onColorChanged(color: Int) {
        appModel.mVehicleColor.postValue(color)
    }

    override fun onColorSelected(color: Int) {
        appModel.mVehicleColor.postValue(color)
    }

}
