// Stand-in for the car MCU service's main controller: head-unit keys and source switching, sent on
// through AutoManager.command.
package com.valdetra.manger.module.main

import com.valdetra.manger.AutoManager

class MainController(private val manager: AutoManager) {

    /** Presses the car key [key] (one of AutoManager's KEY_* codes or a media key code). */
    fun sendOnClick(key: Int) = sendCmd(AutoManager.CMD_KEY, key)

    fun sendCmd(cmd: Int, value: Int) = manager.command(AutoManager.MODULE_MAIN, cmd, value)

    /** Opens the navigation app. */
    fun navi() = sendOnClick(AutoManager.KEY_NAVI)

    fun openAppId(appId: Int) = manager.openAppId(appId)
}
