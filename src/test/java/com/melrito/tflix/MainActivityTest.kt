/*
 * Drives MainActivity under Robolectric through the entry points the system uses: dispatchKeyEvent
 * for remote keys, the WebView's client for requests, and its chrome client for fullscreen. The
 * activity is built lazily, so a test can point the lists.url property at a local HttpServer
 * before onCreate starts the download. Page scripts never run here, and answer replies to the most
 * recent evaluateJavascript callback, so each test answers in the order the cursor asks. List
 * refreshes run on threads named app-lists, which awaitRefresh joins before draining the main
 * looper.
 */
package com.melrito.tflix

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.PointerIcon
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup runs create, start and resume, so the first read of controller launches the activity
     * and its onResume refresh.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity get() = controller.get()
    private val decor get() = activity.window.decorView as ViewGroup
    private val webView get() = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private val page get() = shadowOf(webView)
    private val decorChildren get() = (0 until decor.childCount).map(decor::getChildAt)
    /**
     * single() fails the test if the cursor is missing from the decor's children or appears twice.
     */
    private val cursor get() = decorChildren.filterIsInstance<PlayerCursor>().single()
    private val density get() = activity.resources.displayMetrics.density
    /**
     * cursorAt adds this offset to the cursor's translation to get the point it aims at.
     */
    private val tip get() = 18 * density
    private var server: HttpServer? = null
    /**
     * Records each request's If-None-Match value, null when absent, so tests can count downloads
     * and see which ETag was sent.
     */
    private val etagsSent = mutableListOf<String?>()

    @After
    fun tearDown() {
        server?.stop(0)
        // Cleared so that a later test doesn't reach this test's stopped server.
        System.clearProperty("lists.url")
    }

    /** Serves [body] on a loopback port under the ETag "v1", answering 304 to that ETag. */
    private fun serve(body: String): String {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val etag = exchange.requestHeaders.getFirst("If-None-Match").also { etagsSent += it }
                exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                exchange.responseHeaders.add("ETag", "\"v1\"")
                // A length of -1 sends the 304 with no body; 0 on the next line means a chunked
                // body of any length.
                if (etag == "\"v1\"") exchange.sendResponseHeaders(304, -1)
                else exchange.sendResponseHeaders(200, 0).also { exchange.responseBody.write(body.toByteArray()) }
                exchange.close()
            }
            start()
        }
        // Port 0 lets the system pick a free port, and the context at / answers any path, this one
        // included.
        return "http://127.0.0.1:${server!!.address.port}/app-lists.json"
    }

    private fun awaitRefresh() {
        Thread.getAllStackTraces().keys.filter { it.name == "app-lists" }.forEach { it.join(5000) }
        // Joining the refresh threads first means any callbacks they posted are already queued
        // when idle(0) runs them.
        idle(0)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf("Accept" to "text/html")
    }

    private fun intercept(url: String, mainFrame: Boolean = false) =
        page.webViewClient.shouldInterceptRequest(webView, request(url, mainFrame))

    /** Presses a key as the remote does, returning whether its down was consumed. */
    private fun press(code: Int, repeat: Int = 0): Boolean {
        // The arguments are downTime, eventTime, action, key code and repeat count; a repeat count
        // above zero is how a held key arrives.
        val consumed = activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat))
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0))
        return consumed
    }

    /** Answers the page's last script as the page would. */
    private fun answer(value: String) = page.lastEvaluatedJavascriptCallback.onReceiveValue(value)

    /** OK over the highlighted player, whose bounds are (100, 80, 300, 240) in view pixels. */
    private fun takeOver() {
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        answer("\"player\"")
        // Taking the last figure as a scale, 50,40,150,120 doubled gives the bounds above, and
        // their centre (200, 160) is where the cursor starts.
        answer("\"50,40,150,120,2\"")
    }

    private fun cursorAt() = listOf(cursor.translationX + tip, cursor.translationY + tip)

    private fun lists(json: String) = """{"adHosts": [$json], "scriptLibraries": ["https://cdn.example.com"]}"""

    @Test
    fun startShowsSiteUnderHiddenCursor() {
        assertEquals("https://site.example/", page.lastLoadedUrl)
        assertEquals(activity.getColor(R.color.tflix_bg), page.backgroundColor)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(View.GONE, cursor.visibility)
    }

    @Test
    fun adHostsAndHostsUnderThemGetEmptyResponses() {
        // A read() of -1 shows an empty body; x.pagead.doubleclick.net is caught through its
        // parent, while notdoubleclick.net shares only a string suffix.
        assertEquals(-1, intercept("https://doubleclick.net/ad.js")!!.data.read())
        assertEquals(-1, intercept("https://x.pagead.doubleclick.net/ad.js")!!.data.read())
        assertNull(intercept("https://notdoubleclick.net/app.js"))
        assertNull(intercept("https://cdn.example.com/app.js"))
    }

    @Test
    fun mainFramePageGetsScriptPolicy() {
        val url = serve("<p>page</p>")
        val response = intercept(url, mainFrame = true)!!
        assertEquals("text/html", response.mimeType)
        assertEquals("utf-8", response.encoding)
        // The server sends ETag, but the JDK HttpServer normalises header names, so the header
        // arrives as Etag.
        assertEquals("\"v1\"", response.responseHeaders["Etag"])
        assertEquals(
            "script-src 'self' 'unsafe-inline' https://cdnjs.cloudflare.com https://cdn.jsdelivr.net https://unpkg.com https://ajax.googleapis.com",
            response.responseHeaders["Content-Security-Policy"],
        )
        assertEquals("<p>page</p>", response.data.reader().readText())
        // The same URL outside the main frame is not fetched again.
        assertNull(intercept(url))
    }

    @Test
    fun downloadedListsApplyAtOnceAndLoadNextTime() {
        System.setProperty("lists.url", serve(lists("\"ads.example.com\"")))
        controller // starts the app, and with it the refresh
        awaitRefresh()
        // Applying the downloaded lists calls the change callback, which reloads the page once.
        assertEquals(1, page.reloadInvocations)
        assertEquals(-1, intercept("https://x.ads.example.com/")!!.data.read())
        // The downloaded list replaces the earlier hosts rather than adding to them.
        assertNull(intercept("https://doubleclick.net/"))
        // A new AppLists reads back the saved lists.
        assertEquals(setOf("ads.example.com"), AppLists(activity) {}.adHosts)
        // Back in the foreground within six hours: no second download.
        controller.pause().resume()
        awaitRefresh()
        // Only the launch's request reached the server, so this resume skipped the download.
        assertEquals(1, etagsSent.size)
    }

    @Test
    fun notModifiedKeepsSavedLists() {
        System.setProperty("lists.url", serve(lists("\"ads.example.com\"")))
        var changes = 0
        val lists = AppLists(RuntimeEnvironment.getApplication()) { changes++ }
        lists.refresh()
        awaitRefresh()
        lists.refresh()
        awaitRefresh()
        // The first request carries no ETag; the second sends "v1" and gets 304, which leaves the
        // lists and the saved copy as they were, so the listener fired once.
        assertEquals(listOf(null, "\"v1\""), etagsSent)
        assertEquals(setOf("ads.example.com"), lists.adHosts)
        assertEquals(setOf("ads.example.com"), AppLists(RuntimeEnvironment.getApplication()) {}.adHosts)
        assertEquals(1, changes)
    }

    @Test
    fun invalidDocumentChangesNothing() {
        val app = RuntimeEnvironment.getApplication()
        val bundled = AppLists(app) {}.adHosts
        // One document lists localhost, the other is followed by 256 KiB of spaces; the test
        // expects each to be rejected whole, both in memory and in storage.
        for (body in listOf(lists("\"ads.example.com\", \"localhost\""), lists("\"ads.example.com\"") + " ".repeat(256 * 1024))) {
            System.setProperty("lists.url", serve(body))
            val lists = AppLists(app) { throw AssertionError("no change expected") }
            lists.refresh()
            awaitRefresh()
            assertEquals(bundled, lists.adHosts)
            assertEquals(bundled, AppLists(app) {}.adHosts)
            // Stopped here because serve overwrites the server field and tearDown stops only the
            // last server.
            server?.stop(0)
        }
    }

    @Test
    fun okTakesOverOnlyOverAPlayer() {
        // OK outside a player isn't consumed, and an empty answer to the cursor's probe leaves it
        // hidden.
        assertFalse(press(KeyEvent.KEYCODE_DPAD_CENTER))
        answer("\"\"")
        assertEquals(View.GONE, cursor.visibility)
        takeOver()
        assertTrue(cursor.active)
        assertEquals(View.VISIBLE, cursor.visibility)
        assertEquals(listOf(200f, 160f), cursorAt())
        val hint = decorChildren.filterIsInstance<TextView>().single()
        assertEquals(View.VISIBLE, hint.visibility)
    }

    @Test
    fun serverPickFocusesPlayerThenTakesOver() {
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        answer("\"server\"")
        // The focus script for a server pick runs 250 ms later: nothing has run at 249 ms, and the
        // script runs at 250.
        idle(249)
        assertFalse(page.lastEvaluatedJavascript.contains("__knavFocus"))
        idle(1)
        assertTrue(page.lastEvaluatedJavascript.contains("document.querySelector('#player-wrap')"))
        // null answers the focus script, and the next answer gives the player's bounds.
        answer("null")
        answer("\"50,40,150,120,2\"")
        assertTrue(cursor.active)
    }

    @Test
    fun arrowsMoveCursorWithinPlayer() {
        takeOver()
        assertTrue(press(KeyEvent.KEYCODE_DPAD_RIGHT))
        // One press moves 14 dp, and a repeat count of 2 moves 22 dp in a single step.
        assertEquals(listOf(200f + 14 * density, 160f), cursorAt())
        press(KeyEvent.KEYCODE_DPAD_DOWN, repeat = 2)
        assertEquals(160f + 22 * density, cursorAt()[1])
        // Held presses drive the cursor past the player's edges; it stops at left 100 and at 239,
        // one pixel inside the bottom edge of 240.
        repeat(20) { press(KeyEvent.KEYCODE_DPAD_LEFT, repeat = 16) }
        repeat(20) { press(KeyEvent.KEYCODE_DPAD_DOWN, repeat = 16) }
        assertEquals(listOf(100f, 239f), cursorAt())
    }

    @Test
    fun okClicksAtCursor() {
        val touches = mutableListOf<List<Float>>()
        activity.requireViewById<View>(android.R.id.content).setOnTouchListener { _, event ->
            touches += listOf(event.actionMasked.toFloat(), event.x, event.y)
            true
        }
        takeOver()
        // In cursor mode OK is consumed and becomes a tap: a down and an up at (200, 160) reach
        // the content view within 50 ms.
        assertTrue(press(KeyEvent.KEYCODE_DPAD_CENTER))
        idle(50)
        assertEquals(listOf(listOf(MotionEvent.ACTION_DOWN.toFloat(), 200f, 160f), listOf(MotionEvent.ACTION_UP.toFloat(), 200f, 160f)), touches)
    }

    @Test
    fun backLeavesCursorThenFullscreenThenHistory() {
        takeOver()
        val video = View(activity)
        var hidden = false
        page.webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        page.setCanGoBack(true)
        // The first back only leaves cursor mode, and the video stays attached.
        press(KeyEvent.KEYCODE_BACK)
        assertFalse(cursor.active)
        assertEquals(decor, video.parent)
        // The second back closes fullscreen and runs the callback, still without stepping back in
        // history.
        press(KeyEvent.KEYCODE_BACK)
        assertNull(video.parent)
        assertTrue(hidden)
        assertEquals(0, page.goBackInvocations)
        press(KeyEvent.KEYCODE_BACK)
        assertEquals(1, page.goBackInvocations)
    }

    @Test
    fun fullscreenLetsCursorRoamWindow() {
        takeOver()
        page.webChromeClient.onShowCustomView(View(activity), WebChromeClient.CustomViewCallback {})
        repeat(20) { press(KeyEvent.KEYCODE_DPAD_LEFT, repeat = 16) }
        // In fullscreen the window bounds the cursor, so it reaches x 0.
        assertEquals(0f, cursorAt()[0])
        page.webChromeClient.onHideCustomView()
        // Leaving fullscreen asks for the player's bounds again; with the new left edge at 60 × 2
        // = 120, the cursor is pulled back to x 120.
        assertTrue(page.lastEvaluatedJavascript.contains("document.querySelector('#player-wrap')"))
        answer("\"60,40,150,120,2\"")
        assertEquals(120f, cursorAt()[0])
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun handPointerMakesCursorClickable() {
        takeOver()
        // The icon goes through the overridden setPointerIcon; within 200 ms the drop's colour
        // differs for the hand and changes back for the arrow.
        webView.pointerIcon = PointerIcon.getSystemIcon(activity, PointerIcon.TYPE_HAND)
        idle(200)
        assertEquals(0xFFFF3B47.toInt(), tipColour())
        webView.pointerIcon = PointerIcon.getSystemIcon(activity, PointerIcon.TYPE_ARROW)
        idle(200)
        assertEquals(0xFF8E0B13.toInt(), tipColour())
    }

    /** The colour at the centre of the cursor's drop. */
    private fun tipColour(): Int {
        // The cursor is drawn into a bitmap of its own size, and 2 * tip is sampled on both axes.
        val bitmap = Bitmap.createBitmap(cursor.width, cursor.height, Bitmap.Config.ARGB_8888)
        cursor.draw(Canvas(bitmap))
        return bitmap.getPixel((2 * tip).toInt(), (2 * tip).toInt())
    }
}
