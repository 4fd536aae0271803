/*
 * Callback contract for opening the all-apps screen.
 */
package com.valdetra.launcher8.style

interface IGoApps {
    //去所有应用界面
    fun gotoApps()
}
