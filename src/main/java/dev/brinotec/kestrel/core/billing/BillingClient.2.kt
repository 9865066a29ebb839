package dev.brinotec.kestrel.core.billing

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

fun billingConnectionMessage(failure: IOException): String? =
    when (failure) {
        is ConnectException -> "无法连接权益服务，请确认服务已启动并连接后重试"
        is UnknownHostException -> "无法找到权益服务，请检查网络和服务地址"
        is SocketTimeoutException -> "权益服务响应超时，请稍后重试"
        is SSLException -> "权益服务安全连接失败，请检查服务证书"
        else -> null
    }

/**
 * Only recognized connection failures are wrapped, keeping the original as the cause; any other
 * failure is returned as the same instance.
 */
internal fun localizedBillingFailure(failure: IOException): IOException =
    billingConnectionMessage(failure)?.let { IOException(it, failure) } ?: failure
