/*
 * Renders an expandable card for phone-number SMS login, showing either the signed-in account with
 * refresh and logout buttons or a phone field, a code-request button with a cooldown, and a code
 * field. All state lives in remembered Compose state, and the request and login helpers get the
 * MutableState holders themselves rather than their values. Every network action runs through
 * finishAction, which allows one action at a time, turns exceptions into error text and reacts to
 * invalid_token, challenge_expired and HTTP 429. The session is reloaded from PhoneSessionStore
 * whenever PhoneSessionEvents publishes a new revision.
 */
package dev.brinotec.kestrel.feature.phone

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.brinotec.kestrel.core.phone.PhoneAuthClient
import dev.brinotec.kestrel.core.phone.PhoneAuthException
import dev.brinotec.kestrel.core.phone.PhoneChallenge
import dev.brinotec.kestrel.core.phone.PhoneSession
import dev.brinotec.kestrel.core.phone.PhoneSessionEvents
import dev.brinotec.kestrel.core.phone.PhoneSessionStore
import dev.brinotec.kestrel.core.phone.isValidSmsCode
import dev.brinotec.kestrel.core.phone.normalizePhoneNumber
import dev.brinotec.kestrel.ui.components.KestrelCard
import dev.brinotec.kestrel.ui.components.KestrelSectionHeader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PhoneLoginCard(
    visible: Boolean = true,
    onAccountChange: (String?) -> Unit = {},
    onError: (String?) -> Unit = {}
) {
    val context = LocalContext.current
    val client = remember { PhoneAuthClient(context) }
    val sessionStore = remember { PhoneSessionStore(context) }
    val scope = rememberCoroutineScope()
    // The stored session for client.baseUrl is the starting value, and the holder is kept as a
    // named val because loginWithCode gets the holder, not the value.
    val sessionState = remember { mutableStateOf<PhoneSession?>(sessionStore.load(client.baseUrl)) }
    var session by sessionState
    val sessionRevision by PhoneSessionEvents.revisions.collectAsStateWithLifecycle()
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    val smsCodeState = remember { mutableStateOf("") }
    var smsCode by smsCodeState
    val challengeState = remember { mutableStateOf<PhoneChallenge?>(null) }
    var challenge by challengeState
    val cooldownState = remember { mutableLongStateOf(0L) }
    var cooldownUntilMs by cooldownState
    var cooldownSeconds by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    var error by remember { mutableStateOf<String?>(null) }
    // Only the expanded flag uses rememberSaveable, so it alone survives activity recreation;
    // phone, code, challenge and cooldown start over.
    var expanded by rememberSaveable { mutableStateOf(false) }

    // Keying the effect on the revision reloads the session each time the shared revision changes,
    // so every card showing this store stays in step.
    LaunchedEffect(sessionRevision) { session = sessionStore.load(client.baseUrl) }
    // Passes the masked phone up, or null when signed out, each time the session object changes.
    LaunchedEffect(session) { onAccountChange(session?.account?.maskedPhone) }
    LaunchedEffect(error) { onError(error) }
    // Restarts whenever the cooldown deadline changes and counts down on the monotonic
    // elapsedRealtime clock. Seconds round up: 1500 ms left gives (1500+999)/1000 = 2, and 1 ms
    // gives 1. A past deadline coerces to 0, which ends the loop. Polling every 250 ms keeps the
    // label within a quarter second.
    LaunchedEffect(cooldownUntilMs) {
        while (true) {
            val remainingMs = cooldownUntilMs - SystemClock.elapsedRealtime()
            cooldownSeconds = ((remainingMs + 999L) / 1_000L).coerceAtLeast(0L).toInt()
            if (cooldownSeconds <= 0) break
            delay(250)
        }
    }

    // If an action is already running, a second call is dropped without effect. Old error and
    // message text is cleared before each new action starts.
    fun finishAction(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        error = null
        message = ""
        scope.launch {
            try {
                block()
            } catch (cancellation: CancellationException) {
                // Rethrowing cancellation lets the coroutine stop cleanly when the scope is
                // cancelled, instead of showing it as a connection error.
                throw cancellation
            } catch (throwable: Exception) {
                error = when (throwable) {
                    is PhoneAuthException -> {
                        // A rejected token means the saved session is useless, so both the stored
                        // copy and the in-memory copy are dropped.
                        if (throwable.errorCode == "invalid_token") {
                            sessionStore.clear()
                            session = null
                        } else if (throwable.errorCode == "challenge_expired") {
                            // Clearing the challenge hides the code field, so the user has to ask
                            // for a new code.
                            challenge = null
                            smsCode = ""
                        }
                        if (throwable.status == 429) {
                            // Rate limiting sets the cooldown deadline from retryAfterSeconds, or
                            // 60 seconds if absent; for example, 30 gives now + 30000 ms, which
                            // restarts the countdown effect.
                            cooldownUntilMs = SystemClock.elapsedRealtime() +
                                    (throwable.retryAfterSeconds ?: 60) * 1_000L
                        }
                        throwable.message
                    }

                    is IllegalArgumentException -> throwable.message
                    else -> "连接失败，请检查网络后重试"
                }
            } finally {
                // Runs on success, failure and cancellation alike, so buttons never stay disabled
                // after an action.
                busy = false
            }
        }
    }

    fun requestSms() = finishAction {
        sendVerificationCode(client, phoneState, challengeState, cooldownState, smsCodeState, messageState)
    }

    fun verifySms() = finishAction {
        loginWithCode(client, sessionStore, context, phoneState, challengeState, smsCodeState, sessionState, messageState)
    }

    // This return comes after every remember and effect call, so a hidden card keeps its state,
    // its cooldown countdown and its callbacks running.
    if (!visible) return

    KestrelCard {
        // Copying the session into a local val lets the null checks smart-cast it and makes the
        // click lambdas act on the session that was drawn.
        val signedIn = session
        val signedPhone = signedIn?.account?.maskedPhone
        PhoneAccountHeader(
            maskedPhone = signedPhone,
            expanded =
            expanded,
            onToggle =
            {
                expanded = !expanded
            }
        )
        if (expanded) {
            if (signedIn != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = {
                            finishAction {
                                // Refresh works on the captured session and writes results back
                                // through the two lambdas.
                                syncSignedInSession(client, signedIn, sessionStore, context, { session = it }, { message = it })
                            }
                        },
                        enabled = !busy
                    ) {
                        Text("刷新")
                    }
                    OutlinedButton(
                        onClick = {
                            finishAction {
                                logoutSession(client, signedIn, sessionStore, { session = it }, { challenge = it }, { smsCode = it }, { message = it })
                            }
                        },
                        enabled = !busy
                    ) {
                        Text("退出")
                    }
                }
            }
            if (signedIn == null) {
                // Editing the number caps it at 24 characters and drops any pending challenge and
                // code, so a code sent to the old number can't be submitted.
                OutlinedTextField(
                    value = phone,
                    onValueChange = { value ->
                        phone = value.take(24)
                        challenge = null
                        smsCode = ""
                        message = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("手机号") },
                    prefix = { Text("+86") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true
                )
                // Asking for a code needs a number that normalizePhoneNumber accepts, no running
                // action and a finished cooldown.
                val canRequest = !busy && normalizePhoneNumber(phone) != null && cooldownSeconds == 0
                OutlinedButton(onClick = { requestSms() }, enabled = canRequest) {
                    Text(if (cooldownSeconds > 0) "${cooldownSeconds} 秒后重新获取" else "获取验证码")
                }
                if (challenge != null) {
                    // Input keeps only ASCII digits and at most six of them; pasted text like "12
                    // 34-56 7" becomes "123456".
                    OutlinedTextField(
                        value = smsCode,
                        onValueChange = { value ->
                            smsCode = value.filter { character -> character in '0'..'9' }.take(6)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("短信验证码") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true
                    )
                    // The login button follows isValidSmsCode, not just the six-digit limit
                    // enforced while typing.
                    val canVerify = !busy && isValidSmsCode(smsCode)
                    Button(onClick = { verifySms() }, enabled = canVerify) {
                        Text(if (busy) "正在验证…" else "验证并登录")
                    }
                }
                Text(
                    text = "首次验证登录送 24 小时不限里程，按首次登录时间计时。领取后账号绑定本机，不能重复领取或自行换绑。",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Feedback is shown for both states, with the success message in the primary color above
        // any error.
        message.takeIf { it.isNotEmpty() }?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Header row with the masked phone or a signed-out title, plus a toggle that switches the card's
 * expanded state.
 */
@Composable
private fun PhoneAccountHeader(
    maskedPhone: String?,
    expanded: Boolean,
    onToggle: () -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            KestrelSectionHeader(
                title = maskedPhone ?: "未登录",
                subtitle = if (maskedPhone != null) "手机号账号" else "用手机号验证码登录"
            )
        }
        // The minimum height of 48 dp keeps the toggle an adequate touch target. The state
        // description lets screen readers say whether the card is open.
        TextButton(
            onClick = onToggle,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .semantics {
                    stateDescription = if (expanded) {
                        "已展开"
                    } else {
                        "已收起"
                    }
                }
        ) {
            // The label shows what a tap will do: collapse when expanded, manage when signed in,
            // and log in otherwise.
            Text(
                when {
                    expanded -> "收起"
                    maskedPhone != null -> "管理"
                    else -> "登录"
                }
            )
        }
    }
}
