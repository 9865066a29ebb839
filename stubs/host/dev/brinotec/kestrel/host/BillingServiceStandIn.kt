/*
 * A JUnit rule serving JSON from a loopback HttpServer between before and after; a thrown Failure
 * becomes its status and code, and any other exception becomes a 400. Login takes two steps:
 * sendCode keeps a six-digit challenge with a 60-second resend wait, and login accepts it once
 * within 300 seconds, mapping a new bearer token to the phone. Billing calls carry a message
 * signed with SHA256withECDSA by the public key it contains; the action must match the path and
 * each requestId passes once. Each device, keyed by a hash of that key, holds mileage only while
 * paid is set, reported less used and reserved meters.
 */
package dev.brinotec.kestrel.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.rules.ExternalResource

/**
 * Stand-in of the account and billing service (`/phone-auth/...`, `/billing/...`) on 127.0.0.1:18480;
 * it answers unpaid unless a test sets [paid].
 */
class BillingServiceStandIn(private val port: Int = 18480) : ExternalResource() {
    /** Set by tests only: every device then holds [PAID_METERS] of bought mileage. */
    @Volatile var paid = false

    private lateinit var server: HttpServer
    private val random = SecureRandom()
    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val lastChallenge = ConcurrentHashMap<String, Challenge>()
    private val accounts = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val devices = ConcurrentHashMap<String, Device>()
    private val requestIds = ConcurrentHashMap.newKeySet<String>()

    private class Challenge(val id: String, val phone: String, val code: String, val sentAt: Long)
    private class Run(val id: String, val maxMeters: Long, var consumedMeters: Long = 0)
    private class Device(var usedMeters: Long = 0, var run: Run? = null)
    private class Product(val id: String, val name: String, val priceFen: Int, val meters: Int, val days: Int)
    private class Failure(val status: Int, val code: String, message: String, val retryAfter: Long? = null) : Exception(message)

    /** The SMS code last "sent" to [phone] (as the client sends it, e.g. +8613800138000). */
    fun lastCode(phone: String): String? = lastChallenge[phone]?.code

    override fun before() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange -> exchange.use(::handle) }
        server.start()
    }

    override fun after() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            200 to route("${exchange.requestMethod} ${exchange.requestURI.path}", exchange)
        } catch (failure: Failure) {
            failure.retryAfter?.let { exchange.responseHeaders.add("Retry-After", "$it") }
            failure.status to buildJsonObject {
                put("code", failure.code)
                put("message", failure.message)
                failure.retryAfter?.let { put("retryAfterSeconds", it) }
            }
        } catch (error: Exception) {
            400 to buildJsonObject { put("code", "invalid_request"); put("message", "请求格式无效") }
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(route: String, exchange: HttpExchange): JsonObject {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        return when (route) {
            "POST /phone-auth/code" -> sendCode(Json.parseToJsonElement(body).jsonObject.text("phone"))
            "POST /phone-auth/login" -> Json.parseToJsonElement(body).jsonObject.let {
                login(it.text("phone"), it.text("challengeId"), it.text("code"))
            }
            "GET /phone-auth/me" -> session(phoneOf(bearer))
            "POST /phone-auth/logout" -> JsonObject(emptyMap()).also { phoneOf(bearer); tokens.remove(bearer) }
            "GET /billing/catalog" -> catalog()
            else -> if (route.startsWith("POST /billing/")) billing(route.removePrefix("POST /billing/"), body, bearer)
            else throw Failure(404, "not_found", "没有这个接口")
        }
    }

    private fun sendCode(phone: String): JsonObject {
        if (!Regex("\\+861[3-9][0-9]{9}").matches(phone)) throw Failure(400, "invalid_phone", "手机号无效")
        val now = System.currentTimeMillis()
        val wait = lastChallenge[phone]?.let { RESEND_SECONDS - (now - it.sentAt) / 1000 } ?: 0
        if (wait > 0) throw Failure(429, "code_cooldown", "请稍后再获取验证码", wait)
        val challenge = Challenge(UUID.randomUUID().toString(), phone, "%06d".format(random.nextInt(1_000_000)), now)
        challenges[challenge.id] = challenge
        lastChallenge[phone] = challenge
        println("[billing stand-in] SMS to $phone: 验证码 ${challenge.code}")
        return buildJsonObject {
            put("challengeId", challenge.id)
            put("retryAfterSeconds", RESEND_SECONDS)
            put("expiresInSeconds", EXPIRES_SECONDS)
        }
    }

    private fun login(phone: String, challengeId: String, code: String): JsonObject {
        val challenge = challenges[challengeId]?.takeIf {
            it.phone == phone && System.currentTimeMillis() - it.sentAt < EXPIRES_SECONDS * 1000
        } ?: throw Failure(400, "challenge_expired", "验证码已失效")
        if (challenge.code != code) throw Failure(400, "invalid_code", "验证码不正确")
        challenges.remove(challengeId)
        val token = UUID.randomUUID().toString()
        tokens[token] = phone
        return JsonObject(session(phone) + ("accessToken" to JsonPrimitive(token)))
    }

    private fun phoneOf(token: String) = tokens[token] ?: throw Failure(401, "invalid_token", "登录已失效")

    private fun session(phone: String) = buildJsonObject {
        put("expiresAt", Instant.now().plus(30, ChronoUnit.DAYS).toString())
        put("account", buildJsonObject {
            put("id", accounts.getOrPut(phone) { UUID.randomUUID().toString() })
            put("maskedPhone", phone.removePrefix("+86").let { it.take(3) + "****" + it.takeLast(4) })
        })
    }

    private fun catalog() = buildJsonObject {
        put("currency", "CNY")
        put("onlinePaymentEnabled", false)
        put("paymentMessage", "暂未开通在线支付，请使用兑换码")
        put("products", JsonArray(PRODUCTS.map {
            buildJsonObject {
                put("id", it.id); put("name", it.name); put("priceFen", it.priceFen)
                put("meters", it.meters); put("days", it.days); put("purchasable", true)
            }
        }))
    }

    /** Checks the envelope: [action]'s message, signed by the device key it carries, sent once. */
    private fun billing(action: String, body: String, bearer: String): JsonObject {
        val envelope = Json.parseToJsonElement(body).jsonObject
        val message = envelope.text("message")
        val signed = Json.parseToJsonElement(message).jsonObject
        val publicKey = Base64.getDecoder().decode(signed.text("publicKey"))
        val verified = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKey)))
                update(message.toByteArray())
                verify(Base64.getDecoder().decode(envelope.text("signature")))
            }
        }.getOrDefault(false)
        if (!verified || signed.text("action") != action || !requestIds.add(signed.text("requestId"))) {
            throw Failure(401, "invalid_signature", "设备签名无效")
        }
        val deviceId = MessageDigest.getInstance("SHA-256").digest(publicKey).take(8).joinToString("") { "%02x".format(it) }
        val payload = signed["payload"]!!.jsonObject
        val device = devices.getOrPut(deviceId) { Device() }
        synchronized(device) {
            val available = (if (paid) PAID_METERS else 0) - device.usedMeters
            when (action) {
                "status" -> Unit
                // No trial is granted here (unpaid); the claim still needs a live phone session.
                "claim-trial" -> phoneOf(bearer)
                "redeem" -> throw Failure(404, "invalid_redeem_code", "兑换码无效或已使用")
                "reserve" -> {
                    val maxMeters = payload.text("maxMeters").toLong()
                    if (device.run.let { it != null && it.id != payload.text("runId") }) throw Failure(409, "run_active", "上一段计费路线尚未结算")
                    if (maxMeters > available) throw Failure(402, "insufficient_mileage", "剩余里程不足，请先兑换里程")
                    device.run = Run(payload.text("runId"), maxMeters)
                }
                "consume", "settle" -> {
                    val run = device.run?.takeIf { it.id == payload.text("runId") } ?: throw Failure(404, "unknown_run", "没有这段计费路线")
                    run.consumedMeters = payload.text("totalMeters").toLong().coerceIn(run.consumedMeters, run.maxMeters)
                    if (action == "settle" && payload.text("finished").toBoolean()) {
                        device.usedMeters += run.consumedMeters
                        device.run = null
                    }
                }
                else -> throw Failure(404, "not_found", "没有这个接口")
            }
            return entitlement(deviceId, device)
        }
    }

    private fun entitlement(deviceId: String, device: Device) = buildJsonObject {
        put("deviceId", deviceId)
        put("remainingMeters", (if (paid) PAID_METERS else 0) - device.usedMeters - (device.run?.maxMeters ?: 0))
        put("monthlyActive", false)
        put("monthlyPeriods", JsonArray(emptyList()))
        put("serverTime", Instant.now().toString())
        device.run?.let { run ->
            put("activeRun", buildJsonObject {
                put("runId", run.id); put("maxMeters", run.maxMeters); put("consumedMeters", run.consumedMeters)
            })
        }
    }

    private fun JsonObject.text(name: String) =
        get(name)?.jsonPrimitive?.content ?: throw Failure(400, "invalid_request", "缺少 $name")

    private companion object {
        const val RESEND_SECONDS = 60L
        const val EXPIRES_SECONDS = 300L
        const val PAID_METERS = 100_000L
        val PRODUCTS = listOf(
            Product("mileage-10", "10 公里里程包", 500, 10_000, 365),
            Product("mileage-50", "50 公里里程包", 2_000, 50_000, 365),
            Product("monthly", "月卡", 3_000, 0, 30),
        )
    }
}
