/*
 * Builds the launcher's MainActivity under Robolectric and gives tests shared helpers: package
 * installation, looper settling, polling, screenshots, text collection and capture of uncaught
 * exceptions. controller is the usual entry point. It can switch to portrait qualifiers, then
 * registers the two content providers and rebuilds MusicRes and RadioRes for the current
 * application. Last, it builds the activity from the app's own launch intent, runs setup and
 * settles the main looper. settle and waitFor bring posted and background work back to the test,
 * waitFor using real sleeps so other threads can finish. crashesDuring and SlowCover let a test
 * hold a drawing thread at a chosen point and watch for exceptions left uncaught.
 */
package com.valdetra.launcher8

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import com.valdetra.launcher8.utils.MusicRes
import com.valdetra.launcher8.utils.RadioRes
import java.io.File
import java.util.concurrent.CountDownLatch

/** Starts the launcher as Android does, with the other apps' stand-ins registered. */
object Launch {
    /**
     * Robolectric qualifier string for a 720dp by 1280dp portrait screen; controller applies it
     * before building the activity so the activity is created in that configuration.
     */
    const val PORT = "w720dp-h1280dp-port"

    /**
     * Both authorities must be registered before the activity is built, since controller calls
     * this ahead of setup so the launcher's first provider queries resolve.
     */
    fun registerStandIns() {
        Robolectric.setupContentProvider(com.valdetra.media.provider.MediaProvider::class.java, "com.valdetra.media")
        Robolectric.setupContentProvider(com.valdetra.radio.provider.RadioProvider::class.java, "com.valdetra.radio")
    }

    /**
     * The cover caches are process singletons that an earlier test's application made; remake them
     * for this test's application, as its onCreate does in a new process.
     */
    private fun freshCoverCaches() {
        // The static field me is cleared through reflection, hence isAccessible, so the instance
        // bound to an earlier application is dropped before initialize runs below.
        for (c in listOf(MusicRes::class.java, RadioRes::class.java)) {
            c.getDeclaredField("me").apply { isAccessible = true }.set(null, null)
        }
        // One Handler on the main looper is shared by both caches, so anything they post through
        // it runs only when the test idles the main looper.
        val handler = Handler(Looper.getMainLooper())
        MusicRes.initialize(LauncherApplication.me, handler)
        RadioRes.initialize(LauncherApplication.me, handler)
    }

    /** Installs a package with one launcher activity labelled [label]. */
    fun install(pkg: String, label: String, system: Boolean = false) {
        // flags carry FLAG_SYSTEM or nothing, so a system package differs from an ordinary one by
        // this bit alone.
        val appInfo = ApplicationInfo().apply {
            packageName = pkg
            flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
        }
        // The activity is always named pkg.Main; install("com.example.player", ...) gives the
        // component com.example.player/com.example.player.Main, the same name the filter below is
        // attached to.
        val activity = ActivityInfo().apply {
            packageName = pkg
            name = "$pkg.Main"
            nonLocalizedLabel = label
            exported = true
            applicationInfo = appInfo
        }
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // The package is installed first and the activity added before its filter, since the
        // filter targets that component; the ACTION_MAIN plus CATEGORY_LAUNCHER filter is what
        // makes it show up in launcher queries.
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = appInfo
        })
        pm.addOrUpdateActivity(activity)
        pm.addIntentFilterForActivity(
            ComponentName(pkg, activity.name),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Returns the controller rather than the activity so a test can later pause, stop and destroy
     * it. The !! requires the manifest to declare a launcher activity unless an intent is passed.
     * setup drives the activity to resumed and visible, and the settle that follows runs one
     * second of posted work.
     */
    fun controller(port: Boolean = false, intent: Intent? = null): ActivityController<MainActivity> {
        if (port) RuntimeEnvironment.setQualifiers(PORT)
        registerStandIns()
        freshCoverCaches()
        val app = RuntimeEnvironment.getApplication()
        val launch = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().also { settle() }
    }

    fun start(port: Boolean = false): MainActivity = controller(port).get()

    /**
     * Advances the main looper's clock by ms, running everything due in that span, then runs
     * whatever those tasks queued for the new time; settle(2000) lets posts delayed up to 2 s run.
     */
    fun settle(ms: Long = 1000) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
        ShadowLooper.idleMainLooper()
    }

    /** Settles the main looper until [done] holds, for work that finishes on other threads. */
    fun waitFor(what: String, done: () -> Boolean) {
        // done is checked before any sleep, so a condition already true returns at once; otherwise
        // up to 100 rounds of 20 ms real sleep plus 100 ms of looper time, about 2 s of wall time
        // and 10 s of simulated time, before failing with the label.
        repeat(100) {
            if (done()) return
            Thread.sleep(20)
            settle(100)
        }
        throw AssertionError("never: $what")
    }

    fun screenshot(activity: MainActivity, name: String): File {
        val decor = activity.window.decorView
        // Draws the decor at its laid-out size, so the activity must have been laid out; the PNG
        // lands in target/ relative to the working directory.
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        val out = File("target/$name.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }

    /**
     * Walks children depth-first in order, so texts come out top to bottom in view order; a view
     * that is not shown prunes its whole subtree, and ViewGroup is tested before TextView.
     */
    fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    /**
     * Runs [block] and gives back what it left uncaught, on the main thread or another, where an
     * app on a device would crash.
     */
    fun crashesDuring(block: () -> Unit): List<Throwable> {
        val crashes = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Threads that die add to crashes concurrently, so every access holds its lock and the
        // result is a copy.
        val record = Thread.UncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes += e } }
        // The default handler covers threads with no handler of their own; the current thread gets
        // it directly as well.
        Thread.setDefaultUncaughtExceptionHandler(record)
        Thread.currentThread().uncaughtExceptionHandler = record
        try {
            block()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        return synchronized(crashes) { crashes.toList() }
    }

    /** A cover whose drawing (the start of a card's blur work) waits until [go] is counted down. */
    class SlowCover : ColorDrawable(Color.RED) {
        /**
         * go is a one-shot latch: every draw blocks until a single countDown. drawing is volatile
         * because the drawing thread sets it while the test's polling loop reads it.
         */
        val go = CountDownLatch(1)
        @Volatile var drawing = false
        /**
         * A fixed 64 by 64 size gives code that sizes a bitmap from the drawable a non-empty area,
         * where a plain ColorDrawable reports no intrinsic size.
         */
        override fun getIntrinsicWidth() = 64
        override fun getIntrinsicHeight() = 64
        /**
         * drawing becomes true before the wait, so a test can see that drawing has begun while it
         * is still blocked.
         */
        override fun draw(canvas: Canvas) { drawing = true; go.await(); super.draw(canvas) }
    }
}
