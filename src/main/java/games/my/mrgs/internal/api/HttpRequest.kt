package games.my.mrgs.internal.api

/**
 * An HTTP request to make with makeHttpRequest: `HttpRequest { url(s); get() }`.
 */
class HttpRequest private constructor(val url: String, val method: String, val body: String?) {

    class Builder {
        private var url: String? = null
        private var method = "GET"
        private var body: String? = null

        fun url(url: String) {
            this.url = url
        }

        fun get() {
            method = "GET"
            body = null
        }

        /** A POST with a form-encoded body. */
        fun post(formBody: String) {
            method = "POST"
            body = formBody
        }

        fun build(): HttpRequest = HttpRequest(checkNotNull(url) { "HttpRequest needs a url" }, method, body)
    }
}

fun HttpRequest(block: HttpRequest.Builder.() -> Unit): HttpRequest = HttpRequest.Builder().apply(block).build()

/** A reply: its status, body and status message. */
class HttpResponse(private val status: Int, private val text: String?, val message: String?) {
    val isSuccessful: Boolean
        get() = status in 200..299

    fun code(): Int = status

    fun body(): String? = text
}
