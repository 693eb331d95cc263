/*
 * Keeps the blocked ad hosts and allowed script sources in one volatile snapshot, which starts
 * from the saved download or else the bundled asset. refresh starts at most one background
 * download at a time, guarded by an atomic flag that the worker clears when it ends. A download
 * that validates is written to disk and recorded with its time and ETag, then swapped in. The
 * main-looper callback is posted only when the joined script sources differ.
 */
package com.melrito.tflix

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Remotely managed lists: the ad hosts to block and the allowed script sources.
 *
 * One JSON file holds both lists. A valid saved download is used first, otherwise the list
 * bundled in the APK. A newer valid download replaces the current lists, and a change to the
 * script sources is reported on the main thread.
 */
class AppLists(private val context: Context, private val onScriptLibrariesChanged: () -> Unit) {
    /**
     * scriptLibraries holds the sources joined by single spaces, so a plain string comparison
     * detects a change.
     */
    private class Lists(val adHosts: Set<String>, val scriptLibraries: String)

    private val savedFile = File(context.filesDir, FILE_NAME)
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val checking = AtomicBoolean(false)
    @Volatile
    private var current: Lists = loadSaved() ?: loadBundled()

    val adHosts: Set<String> get() = current.adHosts
    val scriptLibraries: String get() = current.scriptLibraries

    fun refreshIfDue() {
        // With no stored time the default of 0 makes the first call refresh. Only a 304 or an
        // accepted download updates the time.
        if (System.currentTimeMillis() - prefs.getLong(PREF_LAST_CHECK, 0L) >= RECHECK_AFTER_MS) refresh()
    }

    fun refresh() {
        if (!checking.compareAndSet(false, true)) return
        thread(name = "app-lists") {
            // Any exception is dropped, and the flag is reset so later calls can start again.
            try { download() } catch (_: Exception) {} finally { checking.set(false) }
        }
    }

    private fun download() {
        // A "lists.url" system property, when set, replaces the built-in address.
        val connection = URL(System.getProperty("lists.url", LISTS_URL)).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.useCaches = false
            // The ETag is only sent while a saved list exists to keep using after a 304.
            if (savedFile.exists()) prefs.getString(PREF_ETAG, null)?.let { connection.setRequestProperty("If-None-Match", it) }
            // Keeps the current lists and stored ETag and only updates the check time.
            if (connection.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) { markChecked(null); return }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return
            val body = connection.inputStream.use(::readLimited) ?: return
            val parsed = parse(body) ?: return
            save(body)
            markChecked(connection.getHeaderField("ETag"))
            // This is compared before current is replaced. A change to the ad hosts alone posts no
            // callback.
            val scriptsChanged = parsed.scriptLibraries != current.scriptLibraries
            current = parsed
            if (scriptsChanged) Handler(Looper.getMainLooper()).post { onScriptLibrariesChanged() }
        } finally {
            connection.disconnect()
        }
    }

    private fun readLimited(input: InputStream): String? {
        // The size check runs after the whole stream is read: 262,144 bytes pass and 262,145 give
        // null.
        val bytes = input.readBytes()
        return if (bytes.size <= MAX_BYTES) String(bytes, Charsets.UTF_8) else null
    }

    private fun markChecked(etag: String?) {
        prefs.edit().apply {
            putLong(PREF_LAST_CHECK, System.currentTimeMillis())
            // A null ETag leaves the previously stored one in place.
            etag?.let { putString(PREF_ETAG, it) }
        }.apply()
    }

    private fun loadSaved(): Lists? = try {
        if (savedFile.exists()) parse(savedFile.readText()) else null
    } catch (_: Exception) {
        null
    }

    private fun loadBundled(): Lists =
        parse(context.assets.open(FILE_NAME).bufferedReader().use { it.readText() })
            ?: error("The $FILE_NAME inside the APK is invalid")

    private fun parse(text: String): Lists? = try {
        val document = JSONObject(text)
        val adHosts = document.getJSONArray("adHosts").strings()
        val libraries = document.getJSONArray("scriptLibraries").strings()
        // One bad entry rejects the whole document. For example, "localhost" fails AD_HOST because
        // at least one dot is required. A missing key throws and also yields null.
        if (adHosts.isEmpty() || libraries.isEmpty() ||
            !adHosts.all(AD_HOST::matches) || !libraries.all(LIBRARY::matches)) null
        else Lists(adHosts.toSet(), libraries.joinToString(" "))
    } catch (_: Exception) {
        null
    }

    private fun JSONArray.strings() = (0 until length()).map(::getString)

    private fun save(text: String) {
        val temporary = File(context.filesDir, "$FILE_NAME.tmp")
        temporary.writeText(text)
        // Writing to a temporary file first keeps a partly written download from reaching
        // savedFile.
        if (!temporary.renameTo(savedFile)) temporary.delete()
    }

    private companion object {
        const val LISTS_URL = "https://lists.example/assets/app-lists.json"
        const val FILE_NAME = "app-lists.json"
        const val PREFS = "app_lists"
        const val PREF_LAST_CHECK = "last_check"
        const val PREF_ETAG = "etag"
        const val TIMEOUT_MS = 8_000
        const val RECHECK_AFTER_MS = 6L * 60L * 60L * 1000L
        const val MAX_BYTES = 256 * 1024
        val AD_HOST = Regex("^[a-z0-9-]+(\\.[a-z0-9-]+)+$")
        val LIBRARY = Regex("^https://(\\*\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+$")
    }
}
