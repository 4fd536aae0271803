/*
 * Builds a settings screen around the shared AppViewModel, which is looked up lazily from the
 * application's view model provider. A selectable button shows and toggles the trip auto pager
 * flag. The title opens whatever fragment was assigned to the fragment field. A color swatch
 * button redraws its rounded background on every vehicle color change and opens a color picker
 * when tapped. All of this is wired in onViewCreated, so the swatch follows the color only while
 * the view lifecycle is active.
 */
package com.valdetra.launcher8.style

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import com.valdetra.launcher8.AppViewModel
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.launcher8.R
import com.valdetra.utils.BitmapUtils
import syu.base.BaseFragment

class StyleSettings :
    BaseFragment(R.layout.auto_style_host_info_settings) {
    private val appModel: AppViewModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(AppViewModel::class.java)
    }
    var fragment: Fragment? = null
    var mVehicleColor: ImageButton? = null

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Trip auto pager

        val autoPager = view.findViewById<Button?>(R.id.style_settings_auto)
        // Selected when the flag is true or still unset; only an explicit false starts the button
        // deselected.
        autoPager?.isSelected = appModel.mTripAutoPager.value != false
        autoPager?.setOnClickListener {
            autoPager.isSelected = !autoPager.isSelected
            // An unset value counts as on, as above. postValue delivers later on the main thread, so
            // the button flips its own selection instead of waiting for it.
            appModel.mTripAutoPager.postValue(appModel.mTripAutoPager.value == false)
        }

        view.findViewById<View>(R.id.style_settings_title).setOnClickListener {
            // Does nothing until a caller assigns fragment; once it is set, each tap opens that
            // fragment with fade animations.
            fragment?.let {
                startFragmentWithAnimator(this, it, R.anim.fade_enter, R.anim.fade_exit)
            }
        }

        mVehicleColor = view.findViewById<ImageButton?>(R.id.vehicle_color_tv);

        // vehicle color
        this.appModel.mVehicleColor.observe(getViewLifecycleOwner()) { color ->
            val h = resources.getDimension(R.dimen.vechicle_color_h)
            val v = resources.getDimension(R.dimen.vechicle_color_v)
            val radius = resources.getDimension(R.dimen.card_layout_cardCornerRadius)
            // The swatch is an h by v bitmap filled with the color, with its corners rounded to
            // the card corner radius before it becomes the button background.
            val colorBitmap = BitmapUtils.createColorBitmap(h, v, color)
            mVehicleColor?.setBackground(
                BitmapDrawable(
                    BitmapUtils.filletBitmap(
                        colorBitmap,
                        h, v, radius
                    )
                )
            )
        }

        mVehicleColor?.setOnClickListener {
            showChooseColorDialog()
        }
    }

    fun showChooseColorDialog() {
        val colorPicker = ColorPicker { }
        // Shown through the activity's fragment manager, so the dialog is not a child of this
        // fragment.
        colorPicker.show(requireActivity().supportFragmentManager, "Confirm")
    }
}
