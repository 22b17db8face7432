/*
 * Wraps one Http connection behind a chained builder: host sets the address, connect opens it, and
 * getBody reads the whole response as text and closes the connection. Calls must go in that order,
 * and getBody before connect returns "".
 */
package ru.rentaza.installer.utils

import java.nio.charset.Charset

class Client {
    private var url = ""
    private var httpsUrl = ""
    private var http: Http? = null

    fun host(url: String): Client {
        this.url = url
        if (!url.startsWith("http")) {
            this.url = "http://$url"
            httpsUrl = "https://$url"
        }
        return this
    }

    fun getBody(): String {
        try {
            return http?.getInputStream()?.bufferedReader(Charset.defaultCharset())?.readText().orEmpty()
        } finally {
            http?.close()
        }
    }

    fun connect(): Client {
        try {
            http = Http(url)
            http?.connect()
        } catch (e: Exception) {
            // fall back to the https mirror only when one was derived from the host
            if (httpsUrl.isEmpty())
                throw e
            http = Http(httpsUrl)
            http?.connect()
        }
        return this
    }
}
