/*
 * Shows a yes/no dialog whose message comes from an optional string resource and whose buttons
 * report the choice through a callback. onStart makes the window background transparent, dims what
 * is behind it and sizes the window from the screen, and onViewCreated binds the message and the
 * two buttons. Each button calls the callback first and then dismisses the dialog.
 */
package com.valdetra.launcher8.style

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.valdetra.launcher8.R

class ConfirmDialog(
    val msgResId : Int? = null,
    callback: ((ok:Boolean)->Unit)? = null
) : DialogFragment(R.layout.style_confirm_dialog) {
    val confirmCallback = callback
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

            // For example, a 1920×720 screen gives a 768×180 window.
            dialog!!.window!!.setLayout(
                (dm.widthPixels * 0.4).toInt(),
                (dm.heightPixels * 0.25).toInt(),
            )
        }
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no resource id, the text in the layout stays as it is.
        if( null != msgResId ){
            view.findViewById<TextView>(R.id.confirm_msg_tv).setText(msgResId)
        }
        // A null callback still lets either button close the dialog.
        view.findViewById<View>(R.id.confirm_cancel_btn).setOnClickListener {
            confirmCallback?.invoke(false)
            dismiss()
        }
        view.findViewById<View>(R.id.confirm_ok_btn).setOnClickListener {
            confirmCallback?.invoke(true)
            dismiss()
        }
    }
}
