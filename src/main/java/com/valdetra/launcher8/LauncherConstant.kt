/*
 * Constants; LauncherModel.pipApps() reads pipfilter to drop packages from the PiP list.
 */
package com.valdetra.launcher8

object LauncherConstant {

    /**
     * Packages never offered for the PiP window: the launcher itself, which would embed its own
     * home screen.
     */
    @JvmField
    val pipfilter: Set<String> = setOf("com.valdetra.launcher8")
}
