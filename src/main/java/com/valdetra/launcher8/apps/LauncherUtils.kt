/*
 * Static helpers shared by Kotlin and Java callers through JvmField and JvmStatic. They provide an
 * app ordering, a label lookup and two ways to start an app, by package or by launcher component.
 */
package com.valdetra.launcher8.apps

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Process
import java.text.Collator

object LauncherUtils {

    /**
     * By display name in the current locale's collation, then by component for equal names.
     */
    @JvmField
    val ALPHABETICAL_COMPARATOR: Comparator<AppMetaData> = object : Comparator<AppMetaData> {
        // One Collator, built with the locale that is current when this object is first used;
        // later locale changes do not update it.
        private val collator = Collator.getInstance()
        override fun compare(a: AppMetaData, b: AppMetaData): Int {
            val byName = collator.compare(a.mDisplayName, b.mDisplayName)
            // ComponentName compares package, then class, so equal labels such as two "Camera"
            // entries keep a fixed order.
            return if (byName != 0) byName else a.componentName.compareTo(b.componentName)
        }
    }

    /**
     * The label of the package's launcher activity, or the package name when it has none.
     */
    @JvmStatic
    fun getAppTitle(launcherApps: LauncherApps, pkg: String): String {
        // Takes the first activity the package lists for the current user; an empty list falls
        // back to pkg.
        return launcherApps.getActivityList(pkg, Process.myUserHandle())
            .firstOrNull()?.label?.toString() ?: pkg
    }

    /**
     * Starts the package's launch activity in its own task; does nothing when the package is not
     * installed or has no launch activity.
     */
    @JvmStatic
    fun launchApp(context: Context, pkg: String) {
        // Uses the package's own launch intent and adds only NEW_TASK, unlike launchIntent.
        val intent = context.packageManager.getLaunchIntentForPackage(pkg) ?: return
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Starts the given launcher activity the way the home screen does: main/launcher intent,
     * new task, brought to front when already running.
     */
    @JvmStatic
    fun launchApp(context: Context, component: ComponentName) {
        context.startActivity(launchIntent(component))
    }

    /**
     * Also used for the PiP launch, so a home tap and a PiP tap build the same intent.
     */
    @JvmStatic
    fun launchIntent(component: ComponentName): Intent =
        Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(component)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
}
