// Stand-in for the share server that LocService posts to, which can't be had here: the JDK's
// HttpServer on 127.0.0.1 (port 0 picks a free one), knowing the shares it starts with (code to
// token). It prints, and keeps in log, one line per request: method, path, status.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class ShareServer(shares: Map<String, String>) {
    private class Share(val token: String) {
        var paused = false
        var pos: JSONObject? = null
        var dest: JSONObject? = null
        val watching = HashMap<String, Long>()
    }

    private val shares = shares.mapValues { Share(it.value) }
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "http://127.0.0.1:${http.address.port}"
    val log = java.util.Collections.synchronizedList(mutableListOf<String>())

    init {
        http.createContext("/api/dinhvi/") { ex ->
            val (status, body) = try { answer(ex) } catch (e: Exception) { 400 to JSONObject() }
            "${ex.requestMethod} ${ex.requestURI.path} $status".let { println(it); log.add(it) }
            val bytes = body.toString().toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    @Synchronized
    private fun answer(ex: HttpExchange): Pair<Int, JSONObject> {
        val path = ex.requestURI.path.removePrefix("/api/dinhvi/").split("/")
        val query = ex.requestURI.query.orEmpty().split("&")
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        if (path == listOf("route")) return route(query["p"].orEmpty())
        val share = (if (path[0] == "share" && path.size in 2..3) shares[path[1]] else null)
            ?: return 404 to JSONObject()
        val now = System.currentTimeMillis()
        if (ex.requestMethod == "GET" && path.size == 2) {
            query["v"]?.let { share.watching[it] = now }
            return 200 to JSONObject().put("pos", share.pos).put("dest", share.dest)
        }
        val req = JSONObject(ex.requestBody.reader().readText())
        if (req.optString("token") != share.token) return 403 to JSONObject()
        return when (path.getOrNull(2)) {
            "pause" -> { share.paused = req.getBoolean("paused"); 200 to JSONObject() }
            "pos" -> if (share.paused) 200 to JSONObject().put("paused", true) else {
                req.remove("token"); share.dest = req.remove("dest") as JSONObject?; share.pos = req
                200 to JSONObject().put("viewers", share.watching.values.count { now - it < 60_000 })
            }
            else -> 404 to JSONObject()
        }
    }

    /** The great-circle distance between the two points of p, driven at a plain car speed. */
    private fun route(p: String): Pair<Int, JSONObject> {
        val points = p.split(";").map { pt -> pt.split(",").map { Math.toRadians(it.toDouble()) } }
        if (points.size != 2 || points.any { it.size != 2 }) return 400 to JSONObject()
        val (a, b) = points
        val h = sin((b[0] - a[0]) / 2).pow(2) + cos(a[0]) * cos(b[0]) * sin((b[1] - a[1]) / 2).pow(2)
        val metres = 2 * 6_371_000 * asin(sqrt(h))
        return 200 to JSONObject().put("routes", JSONArray().put(JSONObject().put("t", metres / CAR_SPEED)))
    }

    companion object {
        const val CAR_SPEED = 40 / 3.6   // m/s
    }
}
