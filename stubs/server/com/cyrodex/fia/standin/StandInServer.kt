// Stand-in for the FIA API and the log API, which cannot be had here (see README.md, "Stand-ins"):
// an HTTP server on 127.0.0.1 that speaks the SDK's AES-GCM protocol, keeps real state, and
// prints what an SMS / voice / WhatsApp gateway would deliver, so that a person can enter it.
package com.cyrodex.fia.standin

import com.cyrodex.fia.externals.AesGcmCipher
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * [authType] is the merchant dashboard's choice, handed out with every OTP request that picks no
 * gateway; [merchantKey] is the key the dashboard issued, which every API call carries as its bearer.
 */
class StandInServer(
    port: Int,
    @Volatile var authType: String = "OTP_SMS",
    private val digitCount: Int = 6,
    private val merchantKey: String = "merchant-key",
) {
    class Transaction(
        val id: String,
        val phone: String,
        val activityId: String,
        val function: String,
        val authType: String,
        val additionalInfo: Map<String, String>,
        val otp: String,
        val token: String,
    ) {
        @Volatile var validated = false
    }

    class Failure(val code: Int, message: String) : Exception(message)

    val merchantId = 1001
    val transactions = ConcurrentHashMap<String, Transaction>()

    /** Phones whose operator does not vouch for them, so their HE check fails. */
    val offNetworkPhones: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Called as each network verification URL is fetched, before it is answered. */
    @Volatile var onNetworkVerification: () -> Unit = {}

    /** Phones already verified on this device, which need no gateway choice. */
    val authenticatedPhones: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Gateway number to (name, auth type). */
    val gateways = mapOf(
        1 to ("SMS" to "OTP_SMS"),
        2 to ("Voice call" to "OTP_VOICE"),
        3 to ("WhatsApp" to "OTP_WHATSAPP"),
        4 to ("Missed call" to "AUTO_READ_OTP"),
    )
    val logs = CopyOnWriteArrayList<JsonObject>()
    @Volatile var acceptLogs = true
    @Volatile var refusedLogs = 0

    private val cipher = AesGcmCipher()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    init {
        post("/v1/otp/fia") { requestOtp(it, null) }
        post("/v1/otp/fia/gateways") { gatewayList(it) }
        post("/v1/otp/fia/validate") { validateOtp(it) }
        post("/v1/otp/verification-magic-link") { validateMagicLink(it) }
        server.createContext("/v1/he/") { exchange ->
            onNetworkVerification()
            val trx = transactions[exchange.requestURI.path.substringAfterLast('/')]
            val ok = trx != null && trx.authType == "NETWORK_VERIFICATION" && trx.phone !in offNetworkPhones
            if (ok) trx!!.validated = true
            reply(exchange, if (ok) 200 else 403, (if (ok) "verified" else "not verified").toByteArray())
        }
        server.createContext("/log/v1") { exchange ->
            val ok = acceptLogs && exchange.requestHeaders.getFirst("Api-Key") != null
            if (ok) logs += Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            else refusedLogs++
            reply(exchange, if (ok) 202 else 503, "{}".toByteArray())
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun post(path: String, handler: (JsonObject) -> JsonObject) {
        server.createContext(path) { exchange ->
            val (code, body) = try {
                if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $merchantKey") {
                    throw Failure(401, "Unknown merchant key")
                }
                val request = Json.parseToJsonElement(cipher.decrypt(exchange.requestBody.readBytes()))
                200 to buildJsonObject {
                    put("status", true)
                    put("message", "OK")
                    put("data", handler(request.jsonObject))
                }
            } catch (e: Exception) {
                (if (e is Failure) e.code else 400) to buildJsonObject {
                    put("status", false)
                    put("message", e.message ?: e.toString())
                }
            }
            reply(exchange, code, cipher.encrypt(body.toString()))
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun JsonObject.text(key: String) =
        (get(key) as? JsonPrimitive)?.content ?: throw Failure(422, "Missing $key")

    private fun checkedPhone(request: JsonObject): String {
        val phone = request.text("phone")
        if (!phone.matches(Regex("\\+[0-9]{8,15}"))) throw Failure(422, "Invalid phone number: $phone")
        val function = request.text("function")
        if (function !in setOf("login", "register", "transaction", "forget password")) {
            throw Failure(422, "Unknown function: $function")
        }
        return phone
    }

    private fun requestOtp(request: JsonObject, forcedType: String?): JsonObject {
        val phone = checkedPhone(request)
        val gateway = request["gateway"]?.jsonPrimitive?.intOrNull
        val type = when (gateway) {
            null -> forcedType ?: authType
            else -> gateways[gateway]?.second ?: throw Failure(422, "Unknown gateway: $gateway")
        }
        val trx = Transaction(
            UUID.randomUUID().toString(), phone, request.text("activity_id"), request.text("function"), type,
            (request["additional_info"] as? JsonObject)?.mapValues { it.value.jsonPrimitive.content } ?: mapOf(),
            (1..digitCount).joinToString("") { random.nextInt(10).toString() },
            UUID.randomUUID().toString(),
        )
        transactions[trx.id] = trx
        deliver(trx)
        return buildJsonObject {
            put("transaction_id", trx.id)
            put("auth_type", type)
            when (type) {
                "NETWORK_VERIFICATION" -> put("network_verification_url", "$baseUrl/v1/he/${trx.id}")
                "MAGIC_LINK" -> put("initiate_url", "https://wa.me/6281100001001?text=${trx.id}")
                else -> put("digit_count", digitCount)
            }
            if (type == "MAGIC_OTP") put("initiate_url", "https://wa.me/6281100001001?text=${trx.id}")
        }
    }

    /** What the gateway of the transaction's auth type would send to the phone. */
    private fun deliver(trx: Transaction) {
        val message = when (trx.authType) {
            "OTP_SMS" -> "SMS: your code is ${trx.otp}"
            "OTP_VOICE" -> "voice call: your code is ${trx.otp}"
            "OTP_WHATSAPP", "MAGIC_OTP" -> "WhatsApp: your code is ${trx.otp}"
            "AUTO_READ_OTP" -> "missed call from ${callingNumber(trx)}"
            "MAGIC_LINK" -> "WhatsApp: ${magicLink(trx)}"
            else -> "network verification at $baseUrl/v1/he/${trx.id}"
        }
        println("[stand-in] to ${trx.phone}: $message")
    }

    /** The number that calls the phone for a missed-call OTP: its tail is the OTP. */
    fun callingNumber(trx: Transaction) = "+6221555" + trx.otp

    fun magicLink(trx: Transaction) = "fia://magic-link?merchant_id=$merchantId&token=${trx.token}"

    private fun gatewayList(request: JsonObject): JsonObject {
        val phone = checkedPhone(request)
        val authenticated = phone in authenticatedPhones
        return buildJsonObject {
            put("transaction_id", UUID.randomUUID().toString())
            put("authenticated", authenticated)
            put("gateways", buildJsonArray {
                if (!authenticated) gateways.forEach { (number, gateway) ->
                    add(buildJsonObject {
                        put("number", number)
                        put("name", gateway.first)
                    })
                }
            })
        }
    }

    private fun transaction(request: JsonObject): Transaction {
        val trx = transactions[request.text("otp_id")] ?: throw Failure(404, "Unknown transaction")
        if (trx.activityId != request.text("activity_id")) throw Failure(403, "Activity does not match")
        return trx
    }

    private fun validateOtp(request: JsonObject): JsonObject {
        val trx = transaction(request)
        if (trx.otp != request.text("otp")) throw Failure(400, "Wrong OTP")
        trx.validated = true
        return buildJsonObject { put("transaction_id", trx.id) }
    }

    private fun validateMagicLink(request: JsonObject): JsonObject {
        val trx = transaction(request)
        if (request["merchant_id"]?.jsonPrimitive?.int != merchantId || trx.token != request.text("token")) {
            throw Failure(400, "Invalid magic link")
        }
        trx.validated = true
        return buildJsonObject { put("transaction_id", trx.id) }
    }
}

/**
 * Runs the stand-in by itself: `[port] [auth type] [digit count] [merchant key]`, by default 18080,
 * OTP_SMS, 6, merchant-key.
 */
fun main(args: Array<String>) {
    val server = StandInServer(
        args.getOrNull(0)?.toInt() ?: 18080,
        args.getOrNull(1) ?: "OTP_SMS",
        args.getOrNull(2)?.toInt() ?: 6,
        args.getOrNull(3) ?: "merchant-key",
    ).start()
    println("[stand-in] FIA API and log API on ${server.baseUrl}, auth type ${server.authType}")
}
