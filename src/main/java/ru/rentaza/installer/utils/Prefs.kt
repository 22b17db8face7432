package ru.rentaza.installer.utils

import ru.rentaza.installer.app.App
import ru.rentaza.installer.utils.SPUtils.get
import ru.rentaza.installer.utils.SPUtils.set

/**
 * The app's settings, kept in SharedPreferences through SPUtils.
 */
object Prefs {
    var URL: String
        get() = App.getContext().get("url", "")
        set(value) = App.getContext().set("url", value)

    var installationURL: String
        get() = App.getContext().get("installation_url", "")
        set(value) = App.getContext().set("installation_url", value)

    /** "default" (the system installer) or "adb" */
    var method: String
        get() = App.getContext().get("method", "")
        set(value) = App.getContext().set("method", value)

    var isLicenseAgree: Boolean
        get() = App.getContext().get("license_agree", false)
        set(value) = App.getContext().set("license_agree", value)

    val isFirstRun: Boolean
        get() = App.getContext().get("first_run", true)

    fun setFirstRun() = App.getContext().set("first_run", false)
}
