/*
 * Drives the launcher in Robolectric to check the recent-apps dock, the hot-seat popup, the app
 * selection dialog, the device rows and the PiP window's app list against what Settings keeps.
 * Each test installs fake packages with Launch.install and starts MainActivity through start(). It
 * then walks the fragment tree with find() to reach the fragment under test. Interactions go
 * through item() or row() to get a row view, then performClick or performLongClick on it, then
 * pick() or confirm() to answer the dialog that follows. Launch.settle() runs between steps so
 * that posted work and LiveData updates reach the views before the next assertion.
 */
package com.valdetra.launcher8

import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher8.apps.AppMetaData
import com.valdetra.launcher8.style.AppSelectionDialog
import com.valdetra.launcher8.style.ConfirmDialog
import com.valdetra.launcher8.style.HotSeatDialog
import com.valdetra.launcher8.style.StyleEmbeddedWindow
import com.valdetra.launcher8.style.StyleExtra
import com.valdetra.launcher8.style.StyleModel
import com.valdetra.launcher8.style.StyleRecent
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.bt.SlaveDevice
import com.valdetra.manger.module.main.MainModel
import com.valdetra.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Recent and common apps (StyleRecent, HotSeatDialog, AppSelectionDialog), device rows (StyleExtra)
 * and the PiP window's app list (StyleEmbeddedWindow).
 */
@RunWith(RobolectricTestRunner::class)
class RecentAppsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The marker the stored lists use for the add slot; whenever a list is not full the assertions
     * expect it as the last entry, as in [A, empty].
     */
    private val empty = ComponentName("-", "-")

    /**
     * Runs before every test so the PiP window starts shown and its overlay hidden, which the
     * PiP-list test needs when it presses the PiP-apps button.
     */
    @Before
    fun resetStyleModel() {
        // a process-wide object: earlier tests of this class leave their values in it
        StyleModel.pipWindowShowing.value = true
        StyleModel.pipOverlayShowing.value = false
    }

    /**
     * Builds the component the tests install and expect, the package plus ".Main":
     * main("com.test.a") gives com.test.a/com.test.a.Main.
     */
    private fun main(pkg: String) = ComponentName(pkg, "$pkg.Main")

    /**
     * Depth-first search that checks each fragment before looking into its children; it returns
     * the first match of the type, or null when nothing below fm matches.
     */
    private fun <T : Fragment> find(fm: FragmentManager, type: Class<T>): T? {
        for (f in fm.fragments) {
            if (type.isInstance(f)) return type.cast(f)
            find(f.childFragmentManager, type)?.let { return it }
        }
        return null
    }

    private fun start(): MainActivity {
        val activity = Launch.start()
        // nextStartedActivity removes the intent it returns, so looping until null empties the
        // queue of everything start-up launched; launched() afterwards sees only what the test's
        // own taps start.
        while (shadowOf(activity).nextStartedActivity != null) Unit
        return activity
    }

    /**
     * Each call takes one entry off the started-activity queue and returns its component, or null
     * if nothing was started since the last read.
     */
    private fun launched(activity: MainActivity): ComponentName? =
        shadowOf(activity).nextStartedActivity?.component

    /**
     * Reads through a fresh Settings, so the assertions check what was stored, not what an adapter
     * holds.
     */
    private fun commonApps() = Settings(app).getCommonApps()

    /** Row [i] of [list], scrolled into view (the dock shows only the first rows). */
    private fun item(list: RecyclerView, i: Int): View {
        // Scrolling and settling first lets the RecyclerView lay the row out; without it
        // findViewHolderForAdapterPosition returns null for off-screen rows and the !! throws.
        list.scrollToPosition(i)
        Launch.settle()
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Counts adapter items, which includes rows not on screen and the add slot.
     */
    private fun count(list: RecyclerView) = list.adapter!!.itemCount

    /** The row of [list] showing [text]. */
    private fun row(list: RecyclerView, text: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { Launch.visibleTexts(it).contains(text) }

    /** Picks [label] in the app selection dialog now shown. */
    private fun pick(activity: MainActivity, label: String) {
        Launch.settle()
        // The cast fails unless the dialog now shown carries the tag "Selection".
        val dialog = activity.supportFragmentManager.findFragmentByTag("Selection") as AppSelectionDialog
        // row() searches only the laid-out children, so the label must already be on screen.
        row(dialog.mAppsList!!, label).performClick()
        Launch.settle()
        // The dialog closes itself once an app is chosen; the null lookup proves it was dismissed
        // after the pick.
        assertNull(activity.supportFragmentManager.findFragmentByTag("Selection"))
    }

    private fun confirm(activity: MainActivity) {
        Launch.settle()
        // The ConfirmDialog opened by the previous long press is found by its tag "Confirm";
        // settling after the OK lets the removal reach the list and the settings.
        val dialog = activity.supportFragmentManager.findFragmentByTag("Confirm") as ConfirmDialog
        dialog.requireView().findViewById<View>(R.id.confirm_ok_btn).performClick()
        Launch.settle()
    }

    @Test
    fun recentAppsOrHotSeatWithAddAndRemoveKeptInSettings() {
        Launch.install("com.test.a", "Alpha")
        Launch.install("com.test.b", "Beta")
        Launch.install("com.test.c", "Gamma")
        // The stored list holds an installed app, an uninstalled one and the add marker; the
        // hot-seat check below expects the uninstalled entry dropped and the list written back.
        Settings(app).setCommonApps(listOf(main("com.test.a"), main("com.test.gone"), empty))
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        // B resumed 1 s ago and A 2 s ago, so B is newest and comes first; C has no usage event
        // and stays out of the recent list.
        usage.addEvent("com.test.a", now - 2000, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent("com.test.b", now - 1000, UsageEvents.Event.ACTIVITY_RESUMED)
        val activity = start()
        val recent = find(activity.supportFragmentManager, StyleRecent::class.java)!!
        val list = recent.mRecentAppsList!!

        // recent apps, newest first; a tap starts the app again
        assertEquals(2, count(list))
        item(list, 0).performClick()
        assertEquals(main("com.test.b"), launched(activity))

        // the hot seat: the kept apps still installed, and the "add" slot
        val switch = recent.requireView().findViewById<TextView>(R.id.type_switch)
        // The same RecyclerView is reused: after the switch its adapter holds the hot seat instead
        // of the recent apps.
        switch.performClick()
        Launch.settle()
        assertEquals(app.getString(R.string.recent_apps_title), switch.text)
        // 2 = the installed Alpha plus the add slot; com.test.gone was dropped and the stored list
        // rewritten to match.
        assertEquals(2, count(list))
        assertEquals(listOf(main("com.test.a"), empty), commonApps())

        // the add slot opens the app selection; the app picked goes in before it
        item(list, 1).performClick()
        pick(activity, "Gamma")
        // 3 = [A, C, add]: C goes in at the add slot's position, so index 1 now launches Gamma.
        assertEquals(3, count(list))
        assertEquals(listOf(main("com.test.a"), main("com.test.c"), empty), commonApps())
        item(list, 1).performClick()
        assertEquals(main("com.test.c"), launched(activity))

        // a long press asks, then removes the app
        assertTrue(item(list, 0).performLongClick())
        confirm(activity)
        // Removing A leaves [C, add], and the removal is saved at once.
        assertEquals(2, count(list))
        assertEquals(listOf(main("com.test.c"), empty), commonApps())

        // back to the recent apps
        switch.performClick()
        Launch.settle()
        assertEquals(app.getString(R.string.recent_apps_name), switch.text)
        // Index 0 is B again, the newest by the usage events, so the hot-seat edits left the
        // recent list unchanged.
        item(list, 0).performClick()
        assertEquals(main("com.test.b"), launched(activity))
    }

    @Test
    fun hotSeatDialogShowsTheCommonAppsFillsTheLastSlotAndRefillsTheAddSlot() {
        for (p in listOf("a", "b", "c", "d")) Launch.install("com.test.$p", p.uppercase())
        Settings(app).setCommonApps(listOf(main("com.test.a"), main("com.test.b")))
        val activity = start()
        val dialog = HotSeatDialog(10, 300)
        dialog.show(activity.supportFragmentManager, "HotSeat")
        Launch.settle()
        val list = dialog.mRecentAppsList!!
        // 3 = the two kept apps plus the add slot.
        assertEquals(3, count(list))

        // [A, B, add] + C = [A, B, C, add]; + D fills the last slot: [A, B, C, D]
        item(list, 2).performClick()
        pick(activity, "C")
        // After C is added the add slot has moved to index 3.
        item(list, 3).performClick()
        pick(activity, "D")
        // 4 rows and no add slot: the fourth pick took the add slot's place instead of pushing it
        // to a fifth row.
        assertEquals(4, count(list))
        assertEquals(listOf("a", "b", "c", "d").map { main("com.test.$it") }, commonApps())

        // removing one brings the add slot back
        item(list, 0).performLongClick()
        confirm(activity)
        assertEquals(listOf(main("com.test.b"), main("com.test.c"), main("com.test.d"), empty),
            commonApps())

        // a tap starts the app and closes the popup
        item(list, 0).performClick()
        Launch.settle()
        assertEquals(main("com.test.b"), launched(activity))
        // isAdded false shows the popup dismissed itself after starting the app.
        assertFalse(dialog.isAdded)
    }

    @Test
    fun appSelectionOffersAllAppsOrThePipCapableOnes() {
        Launch.install("com.test.a", "Alpha")
        val activity = start()
        // Records what the dialog's callback receives.
        var picked: AppMetaData? = null
        AppSelectionDialog({ picked = it }).show(activity.supportFragmentManager, "Selection")
        Launch.settle()
        var dialog = activity.supportFragmentManager.findFragmentByTag("Selection") as AppSelectionDialog
        // Sorted because only the set of labels is checked here; the full list includes the
        // launcher itself, shown as Car Launcher.
        assertEquals(listOf("Alpha", "Car Launcher"), Launch.visibleTexts(dialog.mAppsList!!).sorted())
        // Dismissed and settled so the next dialog can reuse the tag "Selection" and be found by
        // it.
        dialog.dismiss()
        Launch.settle()

        // the PiP list leaves out the launcher itself
        AppSelectionDialog({ picked = it }, true).show(activity.supportFragmentManager, "Selection")
        Launch.settle()
        dialog = activity.supportFragmentManager.findFragmentByTag("Selection") as AppSelectionDialog
        // The second constructor argument true selects the PiP list, which here holds Alpha alone.
        assertEquals(listOf("Alpha"), Launch.visibleTexts(dialog.mAppsList!!))
        pick(activity, "Alpha")
        // The callback gets the picked app's metadata, whose componentName is Alpha's main
        // activity.
        assertEquals(main("com.test.a"), picked!!.componentName)
    }

    @Test
    fun deviceRowsForInstalledDeviceAppsWithConnectionTextTapLaunches() {
        Launch.install("com.valdetra.bt", "Bluetooth")
        Launch.install("com.valdetra.doublecamera", "DVR")
        val activity = start()
        val list = find(activity.supportFragmentManager, StyleExtra::class.java)!!.recentMsgView!!
        // carlink and the 360 camera are not installed: no rows for them
        assertEquals(2, count(list))
        val provider = LauncherApplication.me.getViewModelProvider()
        val bt = provider[BluetoothModel::class.java]
        val appModel = provider[AppViewModel::class.java]
        val off = app.getString(R.string.device_disconnected)
        // Both rows start disconnected: BT has no connected device name and the recorder is not
        // active.
        assertEquals(listOf(off, off), (0..1).map { msg(list, it) })

        // The BT row shows the connected device's name itself, while the recorder row shows only
        // the connected text.
        bt.connectedDevName.value = "Pixel"
        appModel.isDvrActive.value = true
        Launch.settle()
        assertEquals(listOf("Pixel", app.getString(R.string.device_connected)), (0..1).map { msg(list, it) })

        // Row 1 is the recorder's, so the tap launches com.valdetra.doublecamera.
        item(list, 1).performClick()
        assertEquals(main("com.valdetra.doublecamera"), launched(activity))
    }

    @Test
    fun carlinkRowWithoutTheBluetoothAppAndRowsAfterTheViewIsMadeAgain() {
        Launch.install("com.valdetra.carlink", "Carlink")
        Launch.install("com.valdetra.doublecamera", "DVR")
        val activity = start()
        val extra = find(activity.supportFragmentManager, StyleExtra::class.java)!!
        val on = app.getString(R.string.device_connected)
        val off = app.getString(R.string.device_disconnected)
        // no Bluetooth row: the car-link row is the first, the recorder row the second
        LauncherApplication.me.getViewModelProvider()[MainModel::class.java].mobileLink.value = Utils.make16Int(1, 5)
        Launch.settle()
        assertEquals(listOf(on, off), (0..1).map { msg(extra.recentMsgView!!, it) })

        // an install while the view is gone (fragment kept) shows once the view is back
        val fm = extra.parentFragmentManager
        // Detaching destroys the fragment's view but keeps the fragment, so the package-added
        // broadcast arrives while StyleExtra has no list to update.
        fm.beginTransaction().detach(extra).commitNow()
        Launch.install("com.valdetra.bt", "Bluetooth")
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.valdetra.bt")))
        Launch.settle()
        fm.beginTransaction().attach(extra).commitNow()
        Launch.settle()
        // Three rows now with BT first, [BT off, car link on, recorder off]; the car link keeps
        // its connected state across the new view.
        assertEquals(listOf(off, on, off), (0..2).map { msg(extra.recentMsgView!!, it) })
    }

    /**
     * Reads the func_msg text of row index, scrolling it into view first through item().
     */
    private fun msg(list: RecyclerView, index: Int): String =
        item(list, index).findViewById<TextView>(R.id.func_msg).text.toString()

    @Test
    fun multiDeviceBluetoothListsConnectedPhonesBySlotAndCarlinkReadsByteZero() {
        Launch.install("com.valdetra.bt", "Bluetooth")
        Launch.install("com.valdetra.carlink", "Carlink")
        val activity = start()
        val list = find(activity.supportFragmentManager, StyleExtra::class.java)!!.recentMsgView!!
        val provider = LauncherApplication.me.getViewModelProvider()
        val bt = provider[BluetoothModel::class.java]
        // isMultiDevice switches the BT row from a single device name to a list of phones.
        bt.isMultiDevice.value = true
        bt.mDevices.value = listOf(SlaveDevice(1, "Phone B", 2, 0, 50), SlaveDevice(2, "Off", 1, 0, 50),
            SlaveDevice(0, "Phone A", 3, 0, 50))
        val link = provider[MainModel::class.java].mobileLink
        link.value = Utils.make16Int(1, 5)
        Launch.settle()
        // Phones are listed by their first constructor argument, not by list order, numbered from
        // 1 and one per line, so slot 0 becomes "1 Phone A"; the entry named Off is not shown.
        assertEquals("1 Phone A\n2 Phone B", msg(list, 0))
        assertEquals(app.getString(R.string.device_connected), msg(list, 1))
        // With make16Int(5, 3) the car-link row reads disconnected, and a device list holding only
        // Off leaves the BT row disconnected too.
        link.value = Utils.make16Int(5, 3)
        bt.mDevices.value = listOf(SlaveDevice(0, "Off", 1, 0, 50))
        Launch.settle()
        assertEquals(app.getString(R.string.device_disconnected), msg(list, 0))
        assertEquals(app.getString(R.string.device_disconnected), msg(list, 1))
    }

    @Test
    fun pipWindowListAddsAndRemovesAppsKeptInSettingsAndLaunchesInTheWindow() {
        Launch.install("com.test.a", "Alpha")
        Launch.install("com.test.b", "Beta")
        // the launcher itself is never offered for the window; uninstalled apps are dropped
        Settings(app).setComponentNames(Settings.KEY_EMBEDDED_APPS_NAME, listOf(main("com.test.a"),
            ComponentName(app.packageName, MainActivity::class.java.name), main("com.test.gone")))
        val activity = start()
        val window = find(activity.supportFragmentManager, StyleEmbeddedWindow::class.java)!!
        fun kept() = Settings(app).getComponentNames(Settings.KEY_EMBEDDED_APPS_NAME)
        // The stored list was rewritten on start: the launcher's own activity and com.test.gone
        // removed, and the add marker appended.
        assertEquals(listOf(main("com.test.a"), empty), kept())

        // the PiP-apps button shows the list over the window
        activity.findViewById<View>(R.id.pip_apps_button).performClick()
        Launch.settle()
        // The overlay's id comes from the embed module's R class, not this package's.
        val overlay = window.requireView().findViewById<View>(com.valdetra.embed.R.id.overlay_window)
        assertEquals(View.VISIBLE, overlay.visibility)
        val list = window.requireView().findViewById<RecyclerView>(R.id.pip_apps_list)
        val add = app.getString(R.string.add_title)
        // Alpha first, then the Add row labelled with add_title.
        assertEquals(listOf("Alpha", add), Launch.visibleTexts(list))

        // long press on "Add" picks a PiP-capable app
        row(list, add).performLongClick()
        pick(activity, "Beta")
        assertEquals(listOf("Alpha", "Beta", add), Launch.visibleTexts(list))
        // Beta went in before the add marker, and the stored list matches the rows.
        assertEquals(listOf(main("com.test.a"), main("com.test.b"), empty), kept())

        // long press on an app asks, then removes it
        row(list, "Alpha").performLongClick()
        confirm(activity)
        assertEquals(listOf("Beta", add), Launch.visibleTexts(list))
        // Removing Alpha is saved at once, leaving [Beta, add].
        assertEquals(listOf(main("com.test.b"), empty), kept())

        // a tap launches the app in the window and closes the list
        row(list, "Beta").performClick()
        Launch.settle()
        assertEquals(main("com.test.b"), launched(activity))
        // Besides starting the activity, the tap records Beta as the application's pipApp.
        assertEquals(main("com.test.b"), LauncherApplication.me.pipApp.value!!.componentName)
        assertEquals(View.GONE, overlay.visibility)

        // the window's view made again (fragment kept) lists the apps on the next opening
        val fm = window.parentFragmentManager
        // Detach then attach makes the view again while the fragment stays, so the new
        // pip_apps_list must be filled from the kept settings.
        fm.beginTransaction().detach(window).commitNow()
        fm.beginTransaction().attach(window).commitNow()
        activity.findViewById<View>(R.id.pip_apps_button).performClick()
        Launch.settle()
        // Looked up again because the old RecyclerView belonged to the discarded view.
        val newList = window.requireView().findViewById<RecyclerView>(R.id.pip_apps_list)
        assertEquals(listOf("Beta", add), Launch.visibleTexts(newList))
    }
}
