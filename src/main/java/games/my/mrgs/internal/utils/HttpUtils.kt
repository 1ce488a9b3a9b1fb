@file:JvmName("HttpUtils")

package games.my.mrgs.internal.utils

import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.api.exceptions.MRGSHttpException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

private const val TIMEOUT_MS = 30_000

/**
 * Makes the request (blocking) and returns the reply whatever its status. Throws
 * MRGSHttpException with code 0 when no reply came (no connection, bad url).
 */
@Throws(MRGSHttpException::class)
fun HttpRequest.makeHttpRequest(): HttpResponse {
    try {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            body?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                connection.outputStream.use { out -> out.write(it.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
            return HttpResponse(code, text, connection.responseMessage)
        } finally {
            connection.disconnect()
        }
    } catch (e: IOException) {
        throw MRGSHttpException(0, e.toString())
    }
}

/** The reply's body when it has one, else its status and status message. */
fun HttpResponse.getErrorMessage(): String = body().takeUnless { it.isNullOrEmpty() } ?: "HTTP ${code()} $message"
