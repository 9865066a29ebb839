/*
 * Checks the billing and phone-login clients against a billing-service rule that tests switch to
 * paid and query for issued codes. The clients' HTTP behaviour is covered end to end: catalog,
 * status, redeem, reserving and settling a metered run, phone-code cooldowns and error parsing,
 * and session clearing on 401. Limits on response size and on plain HTTP are tested against a
 * local HttpServer, and the build-distribution rules through DistributionPolicy. Helpers turn each
 * expected failure into one comparable value. They also swap the base URL a client reads from
 * string resources.
 */
package dev.brinotec.kestrel.core.billing

import android.app.Application
import android.content.ContextWrapper
import android.content.res.Resources
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import dev.brinotec.kestrel.core.distribution.DistributionPolicy
import dev.brinotec.kestrel.core.phone.PhoneAccount
import dev.brinotec.kestrel.core.phone.PhoneAuthClient
import dev.brinotec.kestrel.core.phone.PhoneAuthException
import dev.brinotec.kestrel.core.phone.PhoneSession
import dev.brinotec.kestrel.core.phone.PhoneSessionStore
import dev.brinotec.kestrel.core.phone.parsePhoneAuthError
import dev.brinotec.kestrel.host.AndroidKeyStoreStandIn
import dev.brinotec.kestrel.host.BillingServiceStandIn
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    /**
     * The billing-service rule. Tests set its paid flag and read back the last code it issued for
     * a phone number.
     */
    @get:Rule
    val service = BillingServiceStandIn()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Runs in the constructor, so the key-store setup is in place before any test method creates a
     * client.
     */
    init { AndroidKeyStoreStandIn.install() }

    /**
     * Gives null when the call succeeds. A BillingApiException becomes a status-to-errorCode pair,
     * and any other exception becomes its message, so one assertEquals covers both shapes.
     */
    private suspend fun failure(call: suspend () -> Any): Any? = runCatching { call() }.exceptionOrNull().let {
        if (it is BillingApiException) it.status to it.errorCode else it?.message
    }

    /**
     * Every getString(Int) on this context returns url. A client built on it therefore reads url
     * as its base address, whatever string id it asks for.
     */
    private fun withBaseUrl(url: String) = object : ContextWrapper(app) {
        override fun getResources() = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun getString(id: Int) = url
        }
    }

    @Test
    fun unpaidServiceListsProductsButRefusesRedeemAndReserve() = runBlocking {
        val client = BillingClient(app)
        val product = client.catalog().products.first()
        assertEquals(0.5, BillingPricing.yuanPerKilometer(product.priceFen, product.meters, product.purchasable))
        val status = client.status()
        // An unpaid account has 0 metres left and no monthly plan, yet the catalog above still
        // loads.
        assertEquals(0L to false, status.remainingMeters to status.monthlyActive)
        assertEquals(404 to "invalid_redeem_code", failure { client.redeem("KESTREL-0001") })
        assertEquals(402 to "insufficient_mileage", failure { client.reserve("run-1", 1_000) })
    }

    @Test
    fun paidServiceReservesAndSettlesAMeteredRun() = runBlocking {
        service.paid = true
        val meter = BillingPlaybackMeter.getInstance(app)
        // prepare(2_000) reserves 2,000 m up front, so the balance drops from 100,000 to 98,000
        // before any distance is run.
        val runId = meter.prepare(2_000)
        assertEquals(98_000L, BillingClient(app).status().remainingMeters)
        meter.checkpoint(runId, 1_234.2)
        meter.finish(runId)
        assertNull(meter.pendingRunId())
        // Settling 1,234.2 m charges 1,235 m, the distance rounded up, and returns the unused part
        // of the reservation. Example: 100,000 - 1,235 = 98,765.
        assertEquals(100_000L - 1_235, BillingClient(app).status().remainingMeters)
    }

    @Test
    fun distributionPolicyChecksDemoAndBillingBuilds() {
        // Counts the problems rather than matching their wording. The arguments are the billing
        // flag, base URL, release flag and debuggable flag.
        fun problems(billing: Boolean, url: String, release: Boolean, debuggable: Boolean) =
            DistributionPolicy.problems(billing, url, release, debuggable).size
        // A demo build (billing off) with a blank URL has nothing to report. Setting a URL on a
        // demo build counts as one problem.
        assertEquals(0, problems(false, " ", true, false))
        assertEquals(1, problems(false, "https://pay.example.com", true, false))
        assertEquals(1, problems(true, "", true, false))
        // A billing release build that is debuggable and points at plain-HTTP loopback reports
        // three problems at once.
        assertEquals(3, problems(true, "http://127.0.0.1:18480", true, true))
        // Plain HTTP to IPv6 loopback is accepted in a non-release debuggable build. The same
        // build pointed at a plain-HTTP remote host is not.
        assertEquals(0, problems(true, "http://[::1]:18480", false, true))
        assertEquals(1, problems(true, "http://pay.example.com", false, true))
        assertEquals(0, problems(true, "https://pay.example.com", true, false))
    }

    @Test
    fun phoneErrorsMapToMessagesAndRetryDelays() = runBlocking {
        val client = PhoneAuthClient(app)
        val challenge = client.sendCode("13800138000")
        // The same number written with +86 and spaces still hits the cooldown. That shows numbers
        // are normalised to one key, the "+8613800138000" that lastCode is queried with below.
        val cooldown = runCatching { client.sendCode("+86 138 0013 8000") }.exceptionOrNull() as PhoneAuthException
        assertEquals(429 to "验证码请求过于频繁，请稍后重试", cooldown.status to cooldown.message)
        // The delay must fall within 1 to 60 seconds.
        assertTrue(cooldown.retryAfterSeconds!! in 1..60)
        // Adds 1 to the issued code modulo 1,000,000 and pads it to six digits, so the result
        // always differs. Example: 999999 becomes 000000.
        val wrong = "%06d".format((service.lastCode("+8613800138000")!!.toInt() + 1) % 1_000_000)
        assertEquals("验证码不正确，请重新输入", failure { client.login("13800138000", challenge.challengeId, wrong) })
        // An unknown challenge id gives the expired-code message, not the wrong-code one.
        assertEquals("验证码已失效，请重新获取", failure { client.login("13800138000", "gone", wrong) })
        // A non-JSON body yields no error code and a generic message. The delay comes from the
        // third argument, 120.
        val unparsed = parsePhoneAuthError(503, "<html>", "120")
        assertEquals(Triple(null, 120, "账号服务暂时无法处理请求，请稍后重试"), Triple(unparsed.errorCode, unparsed.retryAfterSeconds, unparsed.message))
        // The body's retryAfterSeconds of 0 wins over the 30 passed alongside it, but is raised to
        // 1.
        assertEquals(1, parsePhoneAuthError(429, """{"retryAfterSeconds":0}""", "30").retryAfterSeconds)
    }

    @Test
    fun sessionIsClearedOnlyForItsOwnToken() = runBlocking {
        val store = PhoneSessionStore(app)
        val baseUrl = PhoneAuthClient(app).baseUrl
        fun session(token: String) = PhoneSession(baseUrl, token, "2030-01-01T00:00:00Z", PhoneAccount("a", "138****8000"))
        // Saves a session whose token the service never issued, so the service will reject it.
        store.save(session("never-issued"))
        // clearIfToken refuses both a different token and an empty one, and the saved session
        // stays.
        assertFalse(store.clearIfToken("other") || store.clearIfToken(""))
        assertEquals(401 to "invalid_token", failure { BillingClient(app).status() })
        // The 401 from the status call has cleared the stored session for this base URL.
        assertNull(store.load(baseUrl))
        // Logging out a session the service does not know must not throw, or runBlocking fails the
        // test.
        PhoneAuthClient(app).logout(session("never-issued"))
    }

    @Test
    fun oversizedBodiesAndPlainHttpBeyondLoopbackAreRefused() = runBlocking {
        // The handler reads size on every request, so each request can get a different body
        // length. padEnd appends spaces until the body reaches size, and adds nothing when size is
        // smaller.
        var size = 0
        val body = """{"challengeId":"c","retryAfterSeconds":60,"expiresInSeconds":300,"currency":"CNY","onlinePaymentEnabled":false,"paymentMessage":"","products":[]}"""
        // Port 0 lets the system pick a free port on the loopback address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A response length of 0 makes HttpServer send a chunked body with no declared length, so
        // the client has to count the bytes itself.
        server.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(body.padEnd(size).toByteArray()) } }
        server.start()
        try {
            val local = withBaseUrl("http://127.0.0.1:${server.address.port}")
            // 16 KiB is still accepted by the phone client. One byte more is refused with the
            // invalid-response message.
            size = 16 * 1024
            PhoneAuthClient(local).sendCode("13800138000")
            size++
            assertEquals("账号服务响应无效", failure { PhoneAuthClient(local).sendCode("13800138000") })
            // The billing client's limit is 64 KiB. One byte over gives its too-large message.
            size = 64 * 1024
            BillingClient(local).catalog()
            size++
            assertEquals("授权服务返回内容过大", failure { BillingClient(local).catalog() })
        } finally {
            server.stop(0)
        }
        // Plain HTTP to a host that is not loopback is refused by both clients. The phone client
        // reports an invalid address, and the billing client reports an insecure one.
        val remote = withBaseUrl("http://pay.example.com")
        assertEquals("账号服务地址配置无效", failure { PhoneAuthClient(remote).sendCode("13800138000") })
        assertEquals("授权服务地址配置不安全", failure { BillingClient(remote).catalog() })
    }
}
