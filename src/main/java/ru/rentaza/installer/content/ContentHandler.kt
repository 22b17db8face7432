/*
 * Fetches JSON from Prefs.URL on a background thread and parses it with Gson into a cached
 * Content. It then posts that Content to a callback on the main thread. Later calls reuse the
 * cache until clearContent drops it, and a progress overlay shows while loading.
 */
package ru.rentaza.installer.content

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.google.gson.Gson
import kotlin.concurrent.thread
import ru.rentaza.installer.R
import ru.rentaza.installer.utils.Client
import ru.rentaza.installer.utils.Prefs

object ContentHandler {

    // guards loading and clearing of the content
    private val load = Any()

    // guards the isLoad flag so only one load runs at a time
    private val lock = Any()
    private var isLoad: Boolean = false

    private var content: Content? = null

    public fun clearContent() {
        synchronized(load) {
            content = null
        }
    }

    fun loadContent(activity: Activity, onEnd: ((Content) -> Unit)) {
        // A cached result is posted at once, but a blank URL with no cache returns without calling
        // onEnd.
        if (content != null || Prefs.URL.isBlank()) {
            content?.let {
                Handler(Looper.getMainLooper()).post {
                    onEnd(it)
                }
            }
            return
        }

        synchronized(lock) {
            // A call made while a load runs returns here, and its onEnd is never called.
            if (isLoad)
                return
            isLoad = true
        }
        activity.findViewById<FrameLayout>(R.id.flProgress)?.setVisibility(View.VISIBLE)
        thread {
            synchronized(load) {
                try {
                    val res = Client().host(Prefs.URL).connect().getBody()
                    content = Gson().fromJson(res, Content::class.java)
                    // Every parsed app starts with progress -1, whatever the JSON held.
                    content?.apps?.forEach { it.progress = -1 }
                } catch (e: Exception) {
                    // On failure content stays null, so no callback is posted, but the overlay is
                    // still hidden.
                    ru.rentaza.installer.app.App.Toast(R.string.error_retrieve_data)
                }
                isLoad = false
                content?.let {
                    Handler(Looper.getMainLooper()).post {
                        onEnd(it)
                    }
                }
                Handler(Looper.getMainLooper()).post {
                    activity.findViewById<FrameLayout>(R.id.flProgress)?.setVisibility(View.GONE)
                }
            }
        }
    }
}
