/*
 * Stores the application context in a static field when the process starts, so code without a
 * Context can reach it. It also posts short toasts to the main looper, so they can be shown from
 * any thread.
 */
package ru.rentaza.installer.app

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

class App: Application() {
    override fun onCreate() {
        super.onCreate()
        // getContext and both Toast helpers read this field, so they must not run before onCreate.
        contextApp = applicationContext
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private lateinit var contextApp: Context

        fun getContext(): Context = contextApp

        fun Toast(resId: Int) {
            Handler(Looper.getMainLooper()).post { Toast.makeText(contextApp, resId, Toast.LENGTH_SHORT).show() }
        }

        fun Toast(txt: String) {
            Handler(Looper.getMainLooper()).post { Toast.makeText(contextApp, txt, Toast.LENGTH_SHORT).show() }
        }
    }
}
