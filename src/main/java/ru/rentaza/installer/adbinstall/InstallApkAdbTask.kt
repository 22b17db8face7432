package ru.rentaza.installer.adbinstall

import android.util.Base64
import com.tananaev.adblib.AdbConnection
import com.tananaev.adblib.AdbCrypto
import java.io.File
import java.io.IOException
import java.net.Socket
import ru.rentaza.installer.utils.CommonUtils
import ru.rentaza.installer.utils.Prefs

/**
 * Installs the APK at path on the device at Prefs.installationURL (host[:port], port 5555 by
 * default): streams it to the device's package manager and reports its output and the result.
 */
class InstallApkAdbTask(private val path: String, private val callback: InstallCallback) : Thread() {
    override fun run() {
        var status = InstallStatus.FAILURE
        try {
            val address = Prefs.installationURL.split(":")
            val connection = AdbConnection.create(
                    Socket(address[0], address.getOrNull(1)?.toInt() ?: 5555),
                    AdbCrypto.loadAdbKeyPair({ Base64.encodeToString(it, Base64.NO_WRAP) }, CommonUtils.getKeyPair())
            )
            connection.use {
                it.connect()
                callback.onApkPreInstall()
                val apk = File(path).readBytes()
                val stream = it.open("exec:cmd package install -S ${apk.size}")
                for (start in apk.indices step it.maxData)
                    stream.write(apk.copyOfRange(start, minOf(start + it.maxData, apk.size)))
                val log = StringBuilder()
                try {
                    while (!stream.isClosed)
                        log.append(String(stream.read()))
                } catch (e: IOException) {
                    // the device closed the stream
                }
                callback.onInstallLog(log.toString())
                if (log.startsWith("Success"))
                    status = InstallStatus.SUCCESS
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onInstallLog(e.toString())
        }
        callback.onApkInstalled(status)
    }
}
