/*
 * Checks a build variant's billing server address against distribution rules and returns readable
 * reasons instead of failing on the first one. problems trims the address and uses billingEnabled
 * to decide whether an address is forbidden or required. It then parses the address as a
 * java.net.URI and passes it to addressProblems, which gathers every format and build-type issue
 * into one list. isLoopback and isIpv4Loopback classify the host, and check throws when any reason
 * remains.
 */
package dev.brinotec.kestrel.core.distribution

import java.net.URI

/**
 * 包变体的分发合规检查。正式计费包必须提供计费服务端地址；release 还必须是 https、不能 debuggable、不能指向本机回环。
 * 体验包不能配置计费地址。
 */
object DistributionPolicy {
    private val LOOPBACK_NAMES = setOf(
        "localhost", "::1", "0:0:0:0:0:0:0:1", "::", "0.0.0.0", EMULATOR_HOST,
    )

    // 模拟器访问宿主机用的地址，按本机回环处理。
    private const val EMULATOR_HOST = "10.0.2.2"

    /**
     * 返回全部不合规原因，空列表表示合规。
     * @param baseUrl 计费服务端地址
     * @param isRelease 构建类型是否 release
     * @param isDebuggable 包是否 debuggable
     */
    fun problems(
        billingEnabled: Boolean,
        baseUrl: String,
        isRelease: Boolean,
        isDebuggable: Boolean,
    ): List<String> {
        // Trimming first makes a whitespace-only address count as empty in both branches.
        val url = baseUrl.trim()
        if (!billingEnabled) {
            // 体验包不应携带计费地址。
            return if (url.isEmpty()) emptyList() else
                listOf("体验包不能配置计费服务端地址，当前是「$url」")
        }
        if (url.isEmpty()) {
            return listOf("正式计费包必须提供计费服务端地址；留空会让应用静默跳过计费")
        }
        // If parsing fails, the result is this single reason and no further checks run, since
        // there is no URI to inspect.
        val uri = runCatching { URI(url) }.getOrNull()
            ?: return listOf("计费服务端地址不是合法地址：「$url」")
        return addressProblems(uri, url, isRelease, isDebuggable)
    }

    private fun addressProblems(
        uri: URI,
        url: String,
        isRelease: Boolean,
        isDebuggable: Boolean,
    ): List<String> {
        val problems = mutableListOf<String>()
        val scheme = uri.scheme?.lowercase()
        // URI returns IPv6 hosts in brackets, so "[::1]" becomes "::1" and can match the loopback
        // set.
        val host = uri.host?.lowercase()?.removeSurrounding("[", "]")
        if (scheme != "http" && scheme != "https") {
            problems += "计费服务端地址必须是 http(s)，当前是「$url」"
        }
        if (host.isNullOrBlank()) {
            problems += "计费服务端地址缺少主机名：「$url」"
        }
        if (uri.userInfo != null) {
            problems += "计费服务端地址不能带用户信息：「$url」"
        }
        // URI reports -1 when no port is written, so only an explicit port is range-checked.
        if (uri.port != -1 && uri.port !in 1..65535) {
            problems += "计费服务端地址的端口不合法：「$url」"
        }
        if (uri.query != null || uri.fragment != null) {
            problems += "计费服务端地址不能带查询串或片段：「$url」"
        }
        // A missing host is never treated as loopback.
        val loopback = host != null && isLoopback(host)
        if (isRelease) {
            if (scheme != "https") problems += "release 包的计费地址必须是 https，当前是「$url」"
            if (loopback) problems += "release 包的计费地址不能指向本机回环，当前是「$url」"
            if (isDebuggable) problems += "release 包不能是 debuggable"
        } else if (scheme == "http" && !loopback) {
            // 非 release 包只允许对本机/模拟器回环使用明文 http。
            problems += "调试包只允许对本机回环使用明文 http，当前是「$url」"
        }
        return problems
    }

    private fun isLoopback(host: String): Boolean {
        val name = host.removePrefix("::ffff:")
        return name in LOOPBACK_NAMES || isIpv4Loopback(name)
    }

    private fun isIpv4Loopback(host: String): Boolean {
        val octets = host.split('.')
        if (octets.size != 4) return false
        // A non-numeric part exits the whole function with false through the lambda's non-local
        // return.
        val numbers = octets.map { it.toIntOrNull() ?: return false }
        if (numbers.any { it !in 0..255 }) return false
        // Any valid 127.x.x.x address counts, such as 127.0.0.2.
        return numbers[0] == 127
    }

    /** 有不合规原因时抛出 IllegalStateException。 */
    fun check(billingEnabled: Boolean, baseUrl: String, isRelease: Boolean, isDebuggable: Boolean) {
        val problems = problems(billingEnabled, baseUrl, isRelease, isDebuggable)
        // Kotlin's check throws IllegalStateException with all reasons joined by "；".
        check(problems.isEmpty()) { "分发配置不合规：${problems.joinToString("；")}" }
    }
}
