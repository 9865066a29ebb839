package dev.brinotec.kestrel.core.phone

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Reads the whole response body, rejecting anything larger than 16 KiB.
private fun InputStream.readPhoneResponse(): String {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(4096)
    // The size check runs before each read, so at most one 4 KiB chunk lands past the limit. A
    // body of exactly 16 KiB still reaches end-of-stream and passes.
    while (output.size() <= 16 * 1024) {
        val read = read(buffer)
        if (read < 0) {
            break
        }
        output.write(buffer, 0, read)
    }
    if (output.size() > 16 * 1024) {
        throw IOException("账号服务响应无效")
    }
    return output.toString(Charsets.UTF_8.name())
}

internal fun parsePhoneAuthError(status: Int, body: String, retryHeader: String?): PhoneAuthException {
    // Each lookup is wrapped, so a body that is not a JSON object, or has non-primitive fields,
    // gives null instead of throwing.
    val root = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
    val code = runCatching { root?.get("code")?.jsonPrimitive?.contentOrNull }.getOrNull()
    // The body's value wins over the header. A header that is not a plain integer is ignored.
    val retryAfter = runCatching { root?.get("retryAfterSeconds")?.jsonPrimitive?.intOrNull }
        .getOrNull()
        ?: retryHeader?.toIntOrNull()
    val message = when (code) {
        "invalid_phone" -> "请输入正确的中国大陆手机号"
        "sms_unavailable" -> "短信服务暂时不可用，请稍后再试"
        "phone_login_disabled" -> "短信服务暂时不可用，请稍后再试"
        "code_cooldown" -> "验证码请求过于频繁，请稍后重试"
        "daily_send_limit" -> "今天获取验证码次数已达上限，请明天再试"
        "challenge_expired" -> "验证码已失效，请重新获取"
        "invalid_code" -> "验证码不正确，请重新输入"
        "sms_send_failed" -> "短信发送失败，请稍后重新获取"
        "invalid_token" -> "登录已失效，请重新登录"
        else -> if (status == 429) {
            "操作过于频繁，请稍后重试"
        } else {
            "账号服务暂时无法处理请求，请稍后重试"
        }
    }
    // A delay of zero or below becomes 1 second, and anything above a day is capped at 86,400.
    return PhoneAuthException(
        status = status,
        errorCode = code,
        retryAfterSeconds = retryAfter?.coerceIn(1, 86_400),
        message = message,
    )
}
