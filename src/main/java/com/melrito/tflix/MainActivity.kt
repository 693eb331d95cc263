/*
 * Hosts the site in a full-window WebView and passes every remote key to a PlayerCursor before the
 * normal key path. SiteClient sees each request: hosts on the AppLists ad list get an empty body,
 * and main-frame GET pages are fetched again here so a Content-Security-Policy naming the listed
 * script sources can be added. FullscreenClient lays a page's fullscreen video over the window and
 * tells the cursor. The back key unwinds cursor mode, then fullscreen, then history. AppLists is
 * built after the WebView exists because its change callback reloads the page.
 */
package com.melrito.tflix

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.PointerIcon
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var cursor: PlayerCursor
    private lateinit var lists: AppLists
    /**
     * Non-null only while the page shows a fullscreen view; onBackPressed checks it to decide
     * whether back should leave fullscreen.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = object : WebView(this) {
            // The page reports a hand over something clickable under the cursor's hover events.
            override fun setPointerIcon(icon: PointerIcon?) {
                super.setPointerIcon(icon)
                cursor.setOverClickable(icon == PointerIcon.getSystemIcon(context, PointerIcon.TYPE_HAND))
            }
        }
        webView.setBackgroundColor(getColor(R.color.tflix_bg))
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = SiteClient()
        webView.webChromeClient = FullscreenClient()
        setContentView(webView)
        cursor = PlayerCursor(this, webView)
        // New script sources only apply to a page loaded under them.
        lists = AppLists(this) { webView.reload() }
        webView.loadUrl(SITE_URL)
    }

    override fun onResume() {
        super.onResume()
        lists.refreshIfDue()
    }

    /**
     * The cursor sees each key event first, and only events it returns false for reach the normal
     * dispatch, so OK pressed away from a player still falls through.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean = cursor.handleKey(event) || super.dispatchKeyEvent(event)

    override fun onBackPressed() {
        // Back first leaves cursor mode, then closes a fullscreen video, then steps back in
        // history, and it leaves the activity only when none of these applies.
        when {
            cursor.active -> cursor.exit()
            // Going through the chrome client reuses onHideCustomView, so the view is removed and
            // its callback told exactly as when the page itself closes fullscreen.
            customView != null -> webView.webChromeClient?.onHideCustomView()
            webView.canGoBack() -> webView.goBack()
            else -> super.onBackPressed()
        }
    }

    private inner class SiteClient : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val host = request.url.host ?: return null
            // A host is blocked when it or any domain above it is listed.
            if (generateSequence(host) { it.substringAfter('.', "").ifEmpty { null } }.any(lists.adHosts::contains)) {
                return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
            }
            // Subresources and non-GET requests return null and the WebView loads them itself.
            if (!request.isForMainFrame || request.method != "GET") return null
            // Any failure lets the WebView load the page itself.
            return try { withScriptPolicy(request) } catch (_: Exception) { null }
        }

        private fun withScriptPolicy(request: WebResourceRequest): WebResourceResponse {
            // The page is fetched again with the WebView's own request headers, so the reply can
            // carry an added header.
            val connection = URL(request.url.toString()).openConnection() as HttpURLConnection
            request.requestHeaders.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val status = connection.responseCode
            val type = connection.contentType ?: "text/html"
            // HttpURLConnection lists the status line under a null key, which is dropped; repeated
            // headers are joined with commas, and the policy entry is added last.
            val headers = connection.headerFields.filterKeys { it != null }.mapValues { it.value.joinToString(", ") } +
                ("Content-Security-Policy" to "script-src 'self' 'unsafe-inline' ${lists.scriptLibraries}")
            return WebResourceResponse(
                type.substringBefore(';').trim(),
                Regex("charset=\"?([^;\"]+)").find(type)?.groupValues?.get(1),
                status,
                connection.responseMessage ?: "OK",
                headers,
                if (status >= 400) connection.errorStream else connection.inputStream,
            )
        }
    }

    private inner class FullscreenClient : WebChromeClient() {
        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            customView = view
            customViewCallback = callback
            (window.decorView as ViewGroup).addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            cursor.onFullscreenChanged(true)
        }

        override fun onHideCustomView() {
            // With no fullscreen view showing, the call does nothing.
            val view = customView ?: return
            (window.decorView as ViewGroup).removeView(view)
            customView = null
            // The callback runs after the view is removed and the field cleared.
            customViewCallback?.onCustomViewHidden()
            cursor.onFullscreenChanged(false)
        }
    }

    private companion object {
        /** The streaming site, which lies outside the app. */
        const val SITE_URL = "https://site.example/"
    }
}
