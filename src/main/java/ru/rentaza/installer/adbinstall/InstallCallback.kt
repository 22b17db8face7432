package ru.rentaza.installer.adbinstall

interface InstallCallback {
    fun onApkPreInstall()

    fun onInstallLog(installLog: String)

    fun onApkInstalled(installStatus: InstallStatus)
}
