/*
 * Stand-in licence server, for trying the app on this machine: a small program on the JDK's own
 * HTTP server that answers License's calls and, as a stand-in for a licence server, always
 * refuses: it gives no pass to any phone, redeems no code, cancels nothing, and its buy page says
 * that purchases are not available here. /api/version answers the version it was started with,
 * and refuses when it was given none. Start it as the README says; the tests start it in-process.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class LicenseServer(port: Int, private val versionCode: Int? = null, private val versionName: String = "") {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        answer("/api/pass") { 200 to """{"pass":"","cancelable":false}""" }
        answer("/api/redeem") { 403 to """{"error":"This code is not valid."}""" }
        answer("/api/cancel") { 403 to """{"ok":false,"error":"Nothing to cancel: no pass is sold here."}""" }
        answer("/api/version") {
            if (versionCode == null) 404 to """{"error":"No version is known."}"""
            else 200 to """{"code":$versionCode,"name":"${versionName.replace("\"", "")}"}"""
        }
        server.createContext("/api/buy") { send(it, 200, "text/html",
            "<!doctype html><title>Buy</title><p>Purchases are not available here.</p>") }
        server.start()
    }

    private fun answer(path: String, reply: () -> Pair<Int, String>) =
        server.createContext(path) { ex -> reply().let { (code, json) -> send(ex, code, "application/json", json) } }

    private fun send(ex: HttpExchange, code: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    fun stop() = server.stop(0)

    companion object {
        /** Arguments: port, then optionally the newest version's code and name. */
        @JvmStatic fun main(args: Array<String>) {
            val s = LicenseServer(args.getOrNull(0)?.toInt() ?: 8099, args.getOrNull(1)?.toInt(), args.getOrNull(2) ?: "")
            println("Licence server stand-in on ${s.url}")
        }
    }
}
