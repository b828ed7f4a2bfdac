// Stand-in for the app's backend (trading_api.php, signals.php, check_subscription.php,
// update_subscription.php, register_user.php and the product images), not the real server. It runs on
// this machine only and answers from stubs/backend.json, read again on every request. Its licence check
// refuses every key. Its billing answers unpaid until test code calls markPaid.
package com.velmeza.itrade.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Serves each request on an HTTP server bound to the loopback address and started at construction;
 * port 0 lets the system pick a free port, which url then reports. handle records the request in
 * requests, decodes the query, and passes it to route. An exception from route becomes a 500 error
 * reply. A ByteArray reply goes out as PNG and anything else as Gson JSON. Registrations and
 * payments are kept only in memory, in registered and paidUntil, and are never written back to the
 * data file.
 */
class BackendStub(private val dataFile: File = File("stubs/backend.json"), port: Int = 0) {
    /** A request as it arrived: method, path, raw query and body. */
    data class Received(val method: String, val path: String, val query: String?, val body: String)

    val requests: MutableList<Received> = CopyOnWriteArrayList()
    private val gson = Gson()
    private val registered = CopyOnWriteArrayList<JsonObject>()
    private val paidUntil = ConcurrentHashMap<Int, Long>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/") { handle(it) }
        server.start()
    }

    /** Base URL with a trailing slash, for ApiService. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    fun stop() = server.stop(0)

    /** Billing: records that this user paid (test code only); the subscription then runs 30 days. */
    fun markPaid(userId: Int) {
        paidUntil[userId] = thirtyDaysOn()
    }

    private fun thirtyDaysOn() = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30)

    private fun isPaid(userId: Int?) = userId != null && (paidUntil[userId] ?: 0L) > System.currentTimeMillis()

    private fun handle(ex: HttpExchange) {
        try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val uri = ex.requestURI
            requests += Received(ex.requestMethod, uri.path, uri.rawQuery, body)
            val query = uri.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                val (name, value) = (it.split("=", limit = 2) + "").map { part -> URLDecoder.decode(part, "UTF-8") }
                name to value
            }
            val (status, reply) = try {
                route(uri.path, query, body)
            } catch (e: Exception) {
                500 to fail("Server error: ${e.message}")
            }
            val bytes = reply as? ByteArray ?: gson.toJson(reply).toByteArray()
            ex.responseHeaders.set("Content-Type", if (reply is ByteArray) "image/png" else "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun fail(error: String) = mapOf("success" to false, "error" to error)

    private fun route(path: String, q: Map<String, String>, body: String): Pair<Int, Any> {
        val data = JsonParser.parseString(dataFile.readText()).asJsonObject
        val products = data.getAsJsonArray("products").map { it.asJsonObject }
        fun product(id: String?, apiCode: String?, licenseKey: String?) = products.firstOrNull { p ->
            p["id"].asString == id || p["api_code"].asString == apiCode ||
                p.getAsJsonArray("license_keys").any { it.asString == licenseKey }
        }
        return when (path) {
            "/trading_api.php" -> {
                val p = product(q["product_id"], q["api_code"], q["licenseKey"] ?: q["license_key"])
                when (q["endpoint"]) {
                    "validate_license" -> 200 to fail("License key could not be validated")
                    "get_symbols" -> 200 to (p?.let { mapOf("success" to true, "symbols" to it["symbols"]) } ?: fail("Product not found"))
                    "get_product_details", "get_product_by_apicode", "get_product_by_id" ->
                        p?.let { 200 to details(it) } ?: (404 to fail("Product not found"))
                    "get_product_images" -> 200 to (p?.let { mapOf("success" to true, "product_name" to it["name"], "images" to imageUrls(it)) } ?: fail("Product not found"))
                    else -> 404 to fail("Unknown endpoint: ${q["endpoint"]}")
                }
            }
            "/signals.php" -> {
                val p = product(null, q["apiKey"], q["licenseKey"]) ?: return 401 to fail("Invalid API key or license key")
                val signals = data.getAsJsonArray("signals").map { it.asJsonObject }
                    .filter { it["product_id"] == p["id"] && (q["symbol"] == null || it["symbol"].asString.equals(q["symbol"], true)) }
                    .map { it.deepCopy().apply { remove("product_id") } }
                200 to mapOf("success" to true, "signals" to signals)
            }
            "/check_subscription.php" -> {
                val userId = q["user_id"]?.toIntOrNull() ?: return 400 to fail("user_id is required")
                200 to mapOf("success" to true, "is_active" to isPaid(userId), "subscription_expiry" to paidUntil[userId]?.let { format(it) })
            }
            "/update_subscription.php" -> {
                val userId = gson.fromJson(body, JsonObject::class.java)?.get("userId")?.asInt
                if (!isPaid(userId)) return 200 to mapOf("success" to false, "message" to "Subscription not updated", "error" to "No payment received for this user")
                val until = thirtyDaysOn().also { paidUntil[userId!!] = it }
                200 to mapOf("success" to true, "message" to "Subscription active until ${format(until)}")
            }
            "/register_user.php" -> register(gson.fromJson(body, JsonObject::class.java), data)
            else -> {
                val file = File(dataFile.absoluteFile.parentFile, "images/" + path.removePrefix("/images/"))
                if (path.startsWith("/images/") && !path.contains("..") && file.isFile) 200 to file.readBytes()
                else 404 to fail("Unknown endpoint: $path")
            }
        }
    }

    private fun register(request: JsonObject?, data: JsonObject): Pair<Int, Any> = synchronized(registered) {
        fun field(name: String) = request?.get(name)?.takeUnless { it.isJsonNull }?.asString.orEmpty().trim()
        if (field("name").isEmpty() || field("email").isEmpty() || field("password").isEmpty()) {
            return 400 to fail("Name, email and password are required")
        }
        val users = data.getAsJsonArray("users").map { it.asJsonObject } + registered
        if (users.any { it["email"].asString.equals(field("email"), true) }) return 409 to fail("Email already registered")
        val userId = (users.maxOfOrNull { it["id"].asInt } ?: 0) + 1
        registered += request!!.deepCopy().apply {
            remove("password")
            addProperty("id", userId)
        }
        200 to mapOf("success" to true, "user_id" to userId)
    }

    private fun details(p: JsonObject): Map<String, Any?> = mapOf(
        "product_id" to p["id"], "product_name" to p["name"], "product_description" to p["description"],
        "product_image" to imageUrls(p).getOrNull(0), "product_logo" to imageUrls(p).getOrNull(1),
        "platform" to p["platform"], "signal_performance" to p["signal_performance"], "robot_performance" to p["robot_performance"]
    )

    private fun imageUrls(p: JsonObject) = p.getAsJsonArray("images").map { "${url}images/${it.asString}" }

    private fun format(millis: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(millis))
}

/** Runs the stand-in alone: arguments are the port (default 8080) and the data file. */
fun main(args: Array<String>) {
    val stub = BackendStub(File(args.getOrElse(1) { "stubs/backend.json" }), args.getOrElse(0) { "8080" }.toInt())
    println("Backend stand-in listening on ${stub.url}")
}
