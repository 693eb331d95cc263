package com.melrito.tflix

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app with Robolectric as its host: `mvn test -Dtest=Launch`, as the README shows. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The lists refresh started by onResume runs on its own thread.
        Thread.getAllStackTraces().keys.filter { it.name == "app-lists" }.forEach { it.join(5000) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val webView = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        println("Site: " + shadowOf(webView).lastLoadedUrl)
        val lists = AppLists(activity) {}
        println("Ad hosts: " + lists.adHosts.joinToString(" "))
        println("Script sources: " + lists.scriptLibraries)
    }
}
