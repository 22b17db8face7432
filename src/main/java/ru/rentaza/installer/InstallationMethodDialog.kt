package ru.rentaza.installer

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import ru.rentaza.installer.utils.Prefs

/**
 * Picks the installation method into Prefs.method: the system installer or ADB.
 */
class InstallationMethodDialog {
    private val methods = arrayOf("default", "adb")

    fun show(activity: Activity) {
        AlertDialog.Builder(activity)
                .setTitle(R.string.installation_method)
                .setSingleChoiceItems(R.array.installation_methods, methods.indexOf(Prefs.method)) { dialog, which ->
                    Prefs.method = methods[which]
                    dialog.dismiss()
                }
                .show()
    }
}
