/*
 * Stand-in for the VPN backend API server, which can't be reached here. It serves
 * GET /api/servers?isPremium=0|1 (the "free" or "premium" list of its data file) and
 * GET /api/client_country (the country of the caller's address, looked up in the data file's
 * "countries" ranges, as plain text). The data file is read at each request.
 */
package vpnapi

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress

class VpnApiServer(private val dataFile: File, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    init {
        server.createContext("/api/servers") { exchange ->
            val premium = exchange.requestURI.query.orEmpty().split("&").contains("isPremium=1")
            val servers = data().getAsJsonArray(if (premium) "premium" else "free")
            respond(exchange, 200, "application/json", JsonObject().apply { add("servers", servers) }.toString())
        }
        server.createContext("/api/client_country") { exchange ->
            val country = countryOf(exchange.remoteAddress.address, data().getAsJsonArray("countries"))
            if (country == null) {
                respond(exchange, 404, "text/plain", "unknown address")
            } else {
                respond(exchange, 200, "text/plain", country)
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun data(): JsonObject = JsonParser().parse(dataFile.readText()).asJsonObject

    private fun countryOf(address: InetAddress, ranges: JsonArray): String? {
        if (address !is Inet4Address) return null
        val value = toNumber(address)
        return ranges.map { it.asJsonObject }.firstOrNull {
            value in toNumber(InetAddress.getByName(it["from"].asString))..toNumber(InetAddress.getByName(it["to"].asString))
        }?.get("country")?.asString
    }

    private fun toNumber(address: InetAddress) =
        address.address.fold(0L) { number, byte -> (number shl 8) or (byte.toLong() and 0xff) }

    private fun respond(exchange: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
