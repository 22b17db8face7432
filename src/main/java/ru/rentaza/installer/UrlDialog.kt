package ru.rentaza.installer

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/**
 * Asks for an address. It cannot be cancelled: OK passes the text to onDone, and with no answer
 * within a minute it closes and calls onTimeout.
 */
class UrlDialog {
    fun show(activity: Activity, current: String, onDone: (String) -> Unit, onTimeout: () -> Unit) {
        val input = EditText(activity)
        input.setText(current)
        val handler = Handler(Looper.getMainLooper())
        lateinit var dialog: AlertDialog
        val timeout = Runnable {
            dialog.dismiss()
            onTimeout()
        }
        dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.enter_url)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    handler.removeCallbacks(timeout)
                    onDone(input.text.toString())
                }
                .show()
        handler.postDelayed(timeout, 60_000)
    }
}
