/*
 * Drives the all-apps list through real installs and package broadcasts and checks what the list
 * shows. The checks cover the order of names, the split into pages of eighteen, the page dots,
 * launching and uninstalling from a row, and the lists that LauncherModel hands its listeners.
 * Most tests follow the same steps: install packages with Launch.install, start the activity, open
 * the list from the home button, then move the ViewPager2 to a page and read the texts of its
 * RecyclerView rows. Launch.settle runs queued work between a step and the checks that depend on
 * it.
 */
package com.valdetra.launcher8

import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher8.apps.AppMetaData
import com.valdetra.launcher8.apps.LauncherUtils
import com.valdetra.launcher8.style.PageApps
import com.valdetra.launcher8.style.StyleApps
import com.valdetra.launcher8.views.ViewPagerTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import syu.base.PipWindow

/** The app list (StyleApps, PageApps, ViewPagerTable) and LauncherModel. */
@RunWith(RobolectricTestRunner::class)
class AppsTest {
    /**
     * A getter rather than a stored value, so each access reads the Application that Robolectric
     * made for the current test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * The component these tests expect an installed package's launcher activity to have,
     * "<pkg>.Main"; the launch and best-apps checks compare against it.
     */
    private fun main(pkg: String) = ComponentName(pkg, "$pkg.Main")

    /**
     * Pops every activity start recorded so far, so the next nextStartedActivity read sees only
     * the starts that later clicks cause.
     */
    private fun drainStarted(activity: MainActivity) {
        // The loop body is empty; each condition check pops one recorded start.
        while (shadowOf(activity).nextStartedActivity != null) Unit
    }

    /**
     * Two lookups: first the host fragment in the activity, then StyleApps among that fragment's
     * children; it fails if either is missing or of another type.
     */
    private fun styleApps(activity: MainActivity): StyleApps {
        val host = activity.supportFragmentManager.findFragmentById(R.id.host_fragment)!!
        return host.childFragmentManager.findFragmentById(R.id.apps) as StyleApps
    }

    private fun openAppList(activity: MainActivity): StyleApps {
        // The home button opens the list; the list's fragment exists only after the settle that
        // follows.
        activity.findViewById<View>(R.id.home_app).performClick()
        Launch.settle()
        return styleApps(activity)
    }

    /**
     * Pages are made lazily, so this moves to the page, settles so its fragment is created, and
     * then finds it.
     */
    private fun page(apps: StyleApps, index: Int): RecyclerView {
        // false means no smooth scroll, so one settle is enough to reach the page.
        apps.appsVp.setCurrentItem(index, false)
        Launch.settle()
        // FragmentStateAdapter tags each page fragment "f" plus its item id; this lookup relies on
        // the item id being the page's position.
        val page = apps.childFragmentManager.findFragmentByTag("f$index") as PageApps
        return page.mAllAppsView!!
    }

    /**
     * The row texts as Launch.visibleTexts reads them, in the order of the list's children.
     */
    private fun names(list: RecyclerView): List<String> = Launch.visibleTexts(list)

    /**
     * Twenty apps plus the launcher make 21 entries: one full page of 18 and a second page of 3.
     * Rows 0, 1 and 2 are "app 00", "App 01" and "app 02", and the package installed for i == 1 is
     * a system app.
     */
    @Test
    fun appListShowsAppsAlphabeticallyInPagesWithDotsTapLaunchesLongPressUninstalls() {
        // Installed out of order, with mixed case: the order on screen is the collator's
        // ("app 00", "App 01", ... ignoring case), the launcher itself ("Car Launcher") last.
        for (i in (0 until 20).shuffled(java.util.Random(7))) {
            // The seeded Random(7) gives a fixed order that is not sorted, so the sorted result
            // cannot come from install order.
            Launch.install("com.test.a%02d".format(i), (if (i % 2 == 0) "app %02d" else "App %02d").format(i),
                system = i == 1)
        }
        val activity = Launch.start()
        val apps = openAppList(activity)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.apps).visibility)

        // Even indexes are lower case and odd ones capitalised, so a case-sensitive sort would put
        // all "App" names first; the expected list alternates.
        val expected = (0 until 20).map { (if (it % 2 == 0) "app %02d" else "App %02d").format(it) } +
            "Car Launcher"
        // 21 apps: a full page of 18 (3 x 6) and a second page with the last 3, and two dots.
        assertEquals(2, apps.appsVp.adapter!!.itemCount)
        val dots = activity.findViewById<ViewPagerTable>(R.id.all_apps_vp_table)
        assertEquals(2, dots.childCount)
        val first = page(apps, 0)
        // Six columns; with 18 per page that gives the 3 x 6 grid.
        assertEquals(6, (first.layoutManager as androidx.recyclerview.widget.GridLayoutManager).spanCount)
        assertEquals(expected.subList(0, 18), names(first))
        assertEquals(expected.subList(18, 21), names(page(apps, 1)))
        // the dot of the page shown is the selected one
        fun dot(i: Int) = (dots.getChildAt(i) as android.widget.ImageView).drawable
        // The current page is 1 here, set by the previous page() call, so dot 1 holds the selected
        // drawable.
        val selected = dot(1)
        assertNotSame(selected, dot(0))
        page(apps, 0)
        // The dots share drawable instances, so assertSame shows that the selected drawable moved
        // to dot 0.
        assertSame(selected, dot(0))
        assertNotSame(selected, dot(1))

        // Clears the starts recorded so far, so the next read sees only the tap below.
        drainStarted(activity)
        val list = page(apps, 0)
        // tap launches the app
        list.getChildAt(2).performClick()
        val launched = shadowOf(activity).nextStartedActivity
        assertEquals(main("com.test.a02"), launched.component)
        assertTrue(launched.hasCategory(Intent.CATEGORY_LAUNCHER))
        // long press on a user app asks to uninstall it
        assertTrue(list.getChildAt(0).performLongClick())
        // ACTION_DELETE with a "package:" URI is the platform's uninstall request.
        val delete = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals(Uri.parse("package:com.test.a00"), delete.data)
        // a system app is not offered for uninstall
        assertTrue(list.getChildAt(1).performLongClick())
        // Row 1 is the system app: the long press is still consumed, but nothing is started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * 35 apps plus the launcher is 36 entries, exactly two pages; one more app needs a third page.
     */
    @Test
    fun anInstallThatAddsAPageRebuildsPagesAndDots() {
        // 35 + the launcher = 36 = exactly two pages of 18; one more app needs a third page.
        for (i in 0 until 35) Launch.install("com.test.b%02d".format(i), "B %02d".format(i))
        val activity = Launch.start()
        val dots = activity.findViewById<ViewPagerTable>(R.id.all_apps_vp_table)
        assertEquals(2, styleApps(activity).appsVp.adapter!!.itemCount)
        assertEquals(2, dots.childCount)

        // installed while the list is on screen
        val apps = openAppList(activity)
        // Installing alone changes nothing on screen; the list updates only on the PACKAGE_ADDED
        // broadcast that follows.
        Launch.install("com.test.a", "A new")
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.test.a")))
        Launch.settle()
        assertEquals(3, dots.childCount)
        assertEquals(3, apps.appsVp.adapter!!.itemCount)
        // "A new" sorts before every "B" name, so each later entry moves forward one place.
        assertEquals(listOf("A new", "B 00"), names(page(apps, 0)).take(2))
        // Page 0 now holds "A new" plus B 00 to B 16, which is 18 entries; B 17 to B 34 fill page
        // 1.
        assertEquals("B 16", names(page(apps, 0)).last())
        // The launcher's own name sorts after every "B" name, so it is alone on the new third
        // page.
        assertEquals(listOf("Car Launcher"), names(page(apps, 2)))
    }

    /** 18 apps + the launcher = two pages; [onPage] is shown when two apps are removed. */
    private fun removeTwoAppsWhileShowing(onPage: Int): Pair<MainActivity, StyleApps> {
        // 18 apps plus the launcher is 19 entries: a full page and a second page with one entry.
        for (i in 0 until 18) Launch.install("com.test.r%02d".format(i), "R %02d".format(i))
        val activity = Launch.start()
        val apps = openAppList(activity)
        // Visits page 1 first so its fragment exists even when page 0 ends up shown.
        page(apps, 1)
        page(apps, onPage)
        // Both removals are broadcast before one settle, so the list handles them together.
        for (pkg in listOf("com.test.r00", "com.test.r01")) {
            // The package is removed from the shadow package manager before the broadcast, so a
            // reload no longer finds it.
            shadowOf(app.packageManager).apply { removeActivity(main(pkg)); removePackage(pkg) }
            app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$pkg")))
        }
        Launch.settle()
        return activity to apps
    }

    @Test
    fun removalThatDropsAPageRefillsTheShownPageOnly() {
        // the second page was made, then left: it is past the page count and gets nothing
        val (_, apps) = removeTwoAppsWhileShowing(onPage = 0)
        // 17 entries remain, which fit on one page.
        assertEquals(1, apps.appsVp.adapter!!.itemCount)
        // The launcher's name sorts before "R", so it leads page 0, followed by R 02 to R 17.
        assertEquals(listOf("Car Launcher") + (2 until 18).map { "R %02d".format(it) }, names(page(apps, 0)))
    }

    @Test
    fun removalThatDropsTheShownLastPageSelectsTheLastDot() {
        val (activity, apps) = removeTwoAppsWhileShowing(onPage = 1)
        val dots = activity.findViewById<ViewPagerTable>(R.id.all_apps_vp_table)
        // One page is left, so one dot, and that dot is selected even though the removed page was
        // the one shown.
        assertEquals(1, dots.childCount)
        assertEquals(0, apps.appsVp.currentItem)
        // All 17 remaining entries are on page 0.
        assertEquals(17, names(page(apps, 0)).size)
    }

    /**
     * The page adapter's data is changed directly and reported as one inserted page, without a
     * package broadcast.
     */
    @Test
    fun aPageInsertedAsARangeGetsItsDot() {
        val activity = Launch.start()
        val apps = openAppList(activity)
        val dots = activity.findViewById<ViewPagerTable>(R.id.all_apps_vp_table)
        fun dot(i: Int) = (dots.getChildAt(i) as android.widget.ImageView).drawable
        assertEquals(1, dots.childCount)
        val selected = dot(0)
        // a second page's apps, reported as one inserted page; then the user swipes to it
        val adapter = apps.mAdapter!!
        // Adding eighteen copies of the first entry makes the list need a second page; the copies
        // are only there to fill it.
        adapter.apps = (adapter.apps + List(18) { adapter.apps[0] }).toMutableList()
        // Position 1 and count 1: the new second page.
        adapter.notifyItemRangeInserted(1, 1)
        Launch.settle()
        assertEquals(2, dots.childCount)
        page(apps, 1)
        assertSame(selected, dot(1))
        assertNotSame(selected, dot(0))
    }

    @Test
    fun modelLoadsAllPipAndRecentAppsAndTellsListeners() {
        Launch.install("com.test.x", "X")
        Launch.install("com.test.y", "Y")
        val activity = Launch.start()
        // mLauncherModel belongs to the application object, not to the activity.
        val model = LauncherApplication.me.mLauncherModel
        var all: List<AppMetaData> = emptyList()
        var pips: List<AppMetaData> = emptyList()
        var recent: List<AppMetaData> = emptyList()
        // The listeners are registered after start; the first result below comes without any
        // package change.
        model.registerOnAppsChangedListenerForAllApps { all = it }
        model.registerOnAppsChangedListenerForPipApps { pips = it }
        model.registerOnAppsChangedListenerForRecentApps { recent = it }
        // The settle lets any posted deliveries run before the checks.
        Launch.settle()
        // a new listener of all apps gets the current list at once
        assertEquals(setOf("X", "Y", "Car Launcher"), all.map { it.mDisplayName }.toSet())

        // usage events: newest first, one per package, the launcher itself left out
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // Event times are relative to now, so they stay in the usage window whatever the clock
        // reads.
        val now = System.currentTimeMillis()
        usage.addEvent("com.test.x", now - 5000, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent("com.test.y", now - 4000, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent(app.packageName, now - 3000, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent("com.test.x", now - 2000, UsageEvents.Event.ACTIVITY_RESUMED)
        // Recent apps are only recomputed when asked; the usage events above are read here.
        model.postUpdateRecent()
        Launch.settle()
        // Newest first, one per package: x at -2000, then y at -4000; the launcher's own event at
        // -3000 and x's older event at -5000 are dropped.
        assertEquals(listOf("X", "Y"), recent.map { it.mDisplayName })

        // an install reloads everything: the PiP list leaves out the launcher (pipfilter)
        Launch.install("com.test.z", "Z")
        activity.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.test.z")))
        Launch.settle()
        assertEquals(setOf("X", "Y", "Z", "Car Launcher"), all.map { it.mDisplayName }.toSet())
        assertEquals(setOf("X", "Y", "Z"), pips.map { it.mDisplayName }.toSet())
        // pips is cleared first, so three entries afterwards prove that postUpdatePips delivered a
        // new list.
        pips = emptyList()
        model.postUpdatePips()
        Launch.settle()
        assertEquals(3, pips.size)

        // best apps: the kept components still installed, in their order
        val best = model.getBestApps(activity, listOf(main("com.test.z"), ComponentName("-", "-"),
            main("com.test.gone"), main("com.test.x")))
        // "-" and the uninstalled package are dropped and the requested order is kept: Z comes
        // before X.
        assertEquals(listOf("Z", "X"), best.map { it.mDisplayName })
        // checkLastApps also leaves out the filtered packages
        val last = model.checkLastApps(listOf(main("com.test.y"), ComponentName(app.packageName,
            MainActivity::class.java.name)), LauncherConstant.pipfilter)
        // The launcher's own MainActivity is removed by pipfilter and only Y is left.
        assertEquals(listOf("Y"), last.map { it.mDisplayName })
    }

    @Test
    fun removingTheAppShownInThePipWindowHidesTheWindow() {
        Launch.install("com.test.p", "P")
        Launch.start()
        val model = LauncherApplication.me.mLauncherModel
        // Counts onHideWindow calls, so both "not hidden" and "hidden exactly once" can be
        // checked.
        var hidden = 0
        val window = object : PipWindow {
            override fun onShowWindow() {}
            override fun onHideWindow() { hidden++ }
        }
        model.setPipWindow(window)
        LauncherApplication.me.pipApp.value = model.getBestApps(app, listOf(main("com.test.p")))[0]
        // The base removal intent; copies of it are changed, and it is sent unchanged at the end.
        val removed = Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.test.p"))
        // an update (replacing) keeps the window, as does the removal of another app
        app.sendBroadcast(Intent(removed).putExtra(Intent.EXTRA_REPLACING, true))
        // com.test.q was never installed; its removal is a removal of another package.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.test.q")))
        Launch.settle()
        assertEquals(0, hidden)
        // A removal without EXTRA_REPLACING for the package shown in the window hides it once.
        app.sendBroadcast(removed)
        Launch.settle()
        assertEquals(1, hidden)
    }

    /**
     * Calls the comparator directly on hand-built entries, without the UI.
     */
    @Test
    fun alphabeticalComparatorUsesCollationThenComponent() {
        // The null third argument is only there to build a bare entry.
        fun meta(name: String, pkg: String) = AppMetaData(name, main(pkg), null)
        val apps = mutableListOf(meta("b", "p.1"), meta("Same", "p.3"), meta("C", "p.2"),
            meta("a", "p.4"), meta("Same", "p.0"), meta("Äb", "p.5"))
        apps.sortWith(LauncherUtils.ALPHABETICAL_COMPARATOR)
        // The collator ignores case and puts "Äb" between "a" and "b", where a plain code-point
        // sort would put it last.
        assertEquals(listOf("a", "Äb", "b", "C", "Same", "Same"), apps.map { it.mDisplayName })
        // equal names fall back to the component
        assertEquals(listOf("p.0", "p.3"), apps.drop(4).map { it.componentName.packageName })
    }
}
