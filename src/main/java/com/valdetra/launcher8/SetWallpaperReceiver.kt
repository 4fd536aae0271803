/*
 * On a LauncherChoose broadcast whose msg matches this app's opPackageName, posts the default
 * wallpaper drawable to AppViewModel, and MainActivity observes that drawable into its
 * ImageSwitcher.
 */
package com.valdetra.launcher8

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SetWallpaperReceiver : BroadcastReceiver() {
    val appModel: AppViewModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(
                AppViewModel::class.java
        )
    }
    override fun onReceive(context: Context, intent: Intent) {
        val action =intent.action
        // The non-null assertion throws when the intent carries no extras at all.
        val msg = intent.extras!!["msg"] as String?
        if("android.intent.LAUNCHER.LauncherChoose"== action && msg==LauncherApplication.me.opPackageName){
            appModel.mWallPaperDrawable.postValue(LauncherApplication.me.resources.getDrawable(R.drawable.wallpaper_def,null))

        }
    }
}
