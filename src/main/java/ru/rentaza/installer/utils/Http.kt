package ru.rentaza.installer.utils

import java.io.Closeable
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * A GET request over HttpURLConnection, as Client and Download use it.
 */
class Http(url: String) : Closeable {
    private val connection = URL(url).openConnection() as HttpURLConnection

    fun connect() = connection.connect()

    fun setTimeout(timeout: Int) {
        connection.connectTimeout = timeout
        connection.readTimeout = timeout
    }

    fun getInputStream(): InputStream = connection.inputStream

    fun getSize(): Long = connection.contentLengthLong

    override fun close() = connection.disconnect()
}
