/*
 * Runs the launcher once for inspection rather than for assertions, printing the screenshot path
 * and each visible text to standard output.
 */
package com.valdetra.launcher8

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`./start.sh [port]`): starts the launcher the way Android does
 * (LauncherApplication from the manifest, then MainActivity through its launcher intent), with the
 * stand-ins registered, writes a screenshot to target/ and prints the visible texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherStart {
    @Test
    fun start() {
        // Portrait only when launcher.config is exactly "port"; unset or any other value gives the
        // default configuration and target/start.png.
        val port = System.getProperty("launcher.config") == "port"
        val activity = Launch.start(port)
        val file = Launch.screenshot(activity, if (port) "start-port" else "start")
        println("screenshot: ${file.absolutePath}")
        Launch.visibleTexts(activity.window.decorView).forEach { println("text: $it") }
    }
}
