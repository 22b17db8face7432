/*
 * Derives file names from URLs and streams a remote file to disk. download tries the App entry's
 * url first and uses its mirror only after a failure, then copies the body into the target file
 * while optionally reporting percentages. The connection, input stream and output file are all
 * closed through nested use blocks.
 */
package ru.rentaza.installer.utils

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL

import ru.rentaza.installer.content.App

object Download {
    fun getFileNameFromURL(url: String): String {
        try {
            val resource = URL(url)
            val host = resource.host
            if (host.isNotEmpty() && url.endsWith(host)) {
                return ""
            }
        } catch (e: MalformedURLException) {
            return ""
        }

        val slashIndex = url.substringBefore('?').substringBefore('#').lastIndexOf('/')
        val questionMarkIndex = url.lastIndexOf('?')
        val hashMarkIndex = url.lastIndexOf('#')
        val fileName: String

        if (hashMarkIndex != -1 && questionMarkIndex != -1) {
            fileName = url.substring(slashIndex + 1, Math.min(questionMarkIndex, hashMarkIndex))
        } else if (questionMarkIndex != -1) {
            fileName = url.substring(slashIndex + 1, questionMarkIndex)
        } else if (hashMarkIndex != -1) {
            fileName = url.substring(slashIndex + 1, hashMarkIndex)
        } else {
            fileName = url.substring(slashIndex + 1)
        }

        return fileName
    }


    fun download(res: App, file: File, onProgress: ((Int) -> Unit)?) {
        // The old file is deleted before connecting, so a failed download leaves no stale copy.
        if (file.exists()) file.delete()
        var connection: Http
        var input: InputStream
        try {
            connection = Http(res.url)
            connection.connect()
            connection.setTimeout(5000)
            input = connection.getInputStream()
        } catch (e: Exception) {
            if (res.mirror == null)
                throw e
            connection = Http(res.mirror)
            connection.connect()
            connection.setTimeout(5000)
            input = connection.getInputStream()
        }
        connection.use { input.use {
            FileOutputStream(file).use { output ->
                if (onProgress != null) {
                    val buffer = ByteArray(65535)
                    var bytesRead: Long = 0
                    // The +1 keeps the divisor above zero when getSize() reports 0. Example: size
                    // 999 gives divisor 1000, so 500 bytes read reports 50.
                    val fileSize = connection.getSize() + 1
                    do {
                        // Progress is reported after every read, including the end-of-stream read,
                        // before the loop breaks.
                        val read = input.read(buffer)
                        bytesRead += read
                        onProgress((100 * bytesRead / fileSize).toInt())
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                    } while (true)
                } else
                    input.copyTo(output)
                output.flush()
            }
        } }
    }
}
