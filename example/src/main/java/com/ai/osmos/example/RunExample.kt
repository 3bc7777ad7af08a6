package com.ai.osmos.example

import android.os.Looper
import android.view.View
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** Runs ExampleActivity under Robolectric (see README: needs the stand-in ad server running). */
fun main() {
    val result = JUnitCore().run(RunExample::class.java)
    result.failures.forEach { println("FAILED: ${it.message}") }
    System.out.flush()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h1366dp") // a tablet-sized screen, so that every ad and card is on it
class RunExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // Let the main looper (and the fake clock) run until the ads are fetched and shown,
        // then 3 s more, for the interstitial's close button (close_button_sec 2) and the videos.
        val deadline = System.currentTimeMillis() + 30_000
        var after = 30
        while ((!activity.loaded() || after-- > 0) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        println("--- what each view holds (loaded: ${activity.loaded()}) ---")
        activity.report().forEach(::println)
        val popup = ShadowDialog.getLatestDialog()
        println("interstitial popup shown: ${popup?.isShowing == true} [${popup?.findViewById<View>(android.R.id.content)?.let { activity.describeTree(it) }}]")
        println("DebugLogger (debug: true): ${ShadowLog.getLogsForTag("OSMOS").size} lines, e.g. ${ShadowLog.getLogsForTag("OSMOS").firstOrNull()?.msg}")
        check(activity.loaded()) { "the ads did not all load: is the stand-in ad server running?" }
    }
}
