package com.torneren.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Stand-in for the servers the app talks to: one small HTTP server on 127.0.0.1 that serves the
 * account server (accounts.example, with the events endpoint events.example and the AI
 * connector's sign-up mcp-connector.example) through [AccountStandIn], and the worker
 * (torneren-worker.example) and Strava (www.strava.com) through [StravaStandIn]. Requests reach
 * it through [client], which keeps the host they were meant for in the Host header.
 */
class StubServer : AutoCloseable {
    val accounts = AccountStandIn()
    val strava = StravaStandIn(accounts)
    private val pool = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = pool
        createContext("/") { handle(it) }
        start()
    }

    /** An OkHttp client whose calls to the app's hosts reach this server. */
    fun client(): OkHttpClient = OkHttpClient.Builder().addInterceptor(Route(server.address.port)).build()

    /** The browser's part: opens [url] and returns where the page sends it (the app's redirect). */
    fun open(url: String): String =
        client().newBuilder().followRedirects(false).build().newCall(Request.Builder().url(url).build())
            .execute().use { checkNotNull(it.header("Location")) { "No redirect from $url" } }

    private fun handle(exchange: HttpExchange) {
        exchange.use { ex ->
            val request = StubRequest(
                ex.requestMethod, ex.requestURI.path, query(ex.requestURI.rawQuery),
                ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty(),
                ex.requestHeaders.getFirst("Content-Type").orEmpty(), ex.requestBody.readBytes(),
            )
            val reply = runCatching {
                when (ex.requestHeaders.getFirst("Host")?.substringBefore(':')) {
                    "accounts.example", "events.example", "mcp-connector.example" ->
                        accounts.serve(ex.requestHeaders.getFirst("Host")!!.substringBefore(':'), request)
                    "torneren-worker.example", "www.strava.com" -> strava.serve(request)
                    else -> null
                } ?: StubReply(404, JSONObject().put("error", "Not found"))
            }.getOrElse { StubReply(400, JSONObject().put("error", it.message ?: "Bad request")) }
            reply.location?.let { ex.responseHeaders.add("Location", it) }
            ex.responseHeaders.add("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, 0)
            ex.responseBody.use { out ->
                // A streamed reply goes out one line at a time, as NDJSON.
                for (part in reply.parts) { out.write(part.toByteArray()); out.flush() }
            }
        }
    }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    /** Sends the app's hosts to the server on 127.0.0.1, keeping the host in the Host header. */
    private class Route(private val port: Int) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val host = request.url.host
            if (host !in HOSTS) throw java.io.IOException("No stand-in for $host")
            val url = request.url.newBuilder().scheme("http").host("127.0.0.1").port(port).build()
            return chain.proceed(request.newBuilder().url(url).header("Host", host).build())
        }
    }

    companion object {
        val HOSTS = setOf(
            "accounts.example", "events.example", "mcp-connector.example",
            "torneren-worker.example", "www.strava.com",
        )

        fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    }
}

/** One request as the stand-ins see it; [token] is the bearer token, empty when none was sent. */
class StubRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val token: String,
    val contentType: String,
    val body: ByteArray,
) {
    fun json(): JSONObject = if (body.isEmpty()) JSONObject() else JSONObject(String(body))
}

/** A reply: JSON, a page, a redirect, or NDJSON lines sent one by one. */
class StubReply(
    val status: Int,
    json: JSONObject? = null,
    val location: String? = null,
    html: String? = null,
    lines: List<JSONObject>? = null,
) {
    val type = if (html != null) "text/html" else if (lines != null) "application/x-ndjson" else "application/json"
    val parts: List<String> = lines?.map { "$it\n" } ?: listOf(html ?: json?.toString() ?: "")

    companion object {
        fun error(status: Int, message: String) = StubReply(status, JSONObject().put("error", message))
        fun redirect(to: String) = StubReply(302, location = to)
    }
}
