package ru.rentaza.installer.adbinstall

enum class InstallStatus {
    SUCCESS,
    FAILURE
}
