package dev.brinotec.kestrel.feature.phone

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import dev.brinotec.kestrel.MainActivity
import dev.brinotec.kestrel.core.phone.PhoneSessionStore
import dev.brinotec.kestrel.host.AndroidKeyStoreStandIn
import dev.brinotec.kestrel.host.BillingServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneAccountTest {
    /**
     * Order 0 makes this the outer rule, so the server is listening before the activity launches
     * and stops only after the activity closes.
     */
    @get:Rule(order = 0)
    val service = BillingServiceStandIn()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Runs at construction, before any rule or test body, so every key the app creates lands in a
     * fresh in-memory store for each test instance.
     */
    init { AndroidKeyStoreStandIn.install() }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun awaitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun logsInWithTheSmsCodeRefreshesAndLogsOut() {
        val store = PhoneSessionStore(compose.activity)
        val baseUrl = "http://127.0.0.1:18480"
        compose.onNode(hasText("设置") and isSelectable()).performClick()
        click("登录")
        compose.onNodeWithText("手机号").performTextInput("138 0013 8000")
        click("获取验证码")
        awaitText("验证码已发送，请查看短信")
        // The number typed with spaces is looked up as +8613800138000, so the app must send it in
        // that form, or lastCode gives null and !! throws.
        compose.onNodeWithText("短信验证码").performTextInput(service.lastCode("+8613800138000")!!)
        click("验证并登录")
        awaitText("登录成功，福利状态已同步")
        compose.onNodeWithText("138****8000").assertExists()
        compose.onAllNodesWithText("收起")[0].performScrollTo().performClick() // the collapsed 我的账号 header shows the entitlement
        awaitText("138****8000 · 剩余 0.00 公里 · 无月卡")
        compose.onAllNodesWithText("展开")[0].performScrollTo().performClick()
        assertEquals("138****8000", store.load(baseUrl)?.account?.maskedPhone)
        service.paid = true // the service now holds mileage for the account
        click("刷新")
        awaitText("账号与福利状态已更新")
        compose.onAllNodesWithText("收起")[0].performScrollTo().performClick()
        awaitText("138****8000 · 剩余 100.00 公里 · 无月卡")
        compose.onAllNodesWithText("展开")[0].performScrollTo().performClick()
        click("退出")
        awaitText("已退出登录")
        compose.onNodeWithText("未登录").assertExists()
        assertNull(store.load(baseUrl))
    }
}
