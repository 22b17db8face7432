package ru.rentaza.installer

import android.app.Activity
import androidx.appcompat.app.AlertDialog

class InstallDialog {
    /**
     * A dialog with a progress bar and an "installing" text that cannot be cancelled.
     */
    fun getDialogProgressBar(activity: Activity): AlertDialog.Builder =
            AlertDialog.Builder(activity)
                    .setView(R.layout.dialog_install)
                    .setCancelable(false)
}
