/*
 * Defines the three option groups and builds each group's one-line summary text; the advanced
 * summary joins the titles of the given sections, which default to the advanced list.
 */
package dev.brinotec.kestrel.feature.options

import java.util.Locale

/** 选项的三组，各带标题、副标题与默认是否展开。 */
enum class OptionsGroup(val title: String, val subtitle: String, val defaultExpanded: Boolean = false) {
    Account("我的账号", "手机号登录、里程与月卡", defaultExpanded = true),
    Connection("连接与诊断", "服务连接状态与这台设备的自检"),
    Advanced("进阶设置", "启动方式、地图链接、路线生成、进度恢复")
}

val AdvancedOptionsSections = listOf(
    OptionsSection.Startup,
    OptionsSection.MapLinks,
    OptionsSection.RandomRoute,
    OptionsSection.Playback
)

fun accountGroupSummary(
    maskedPhone: String?,
    remainingKilometers: Double?,
    monthlyActive: Boolean
): String {
    val account = maskedPhone ?: "未登录"
    // Locale.US keeps a dot as the decimal separator, so 3.456 becomes "剩余 3.46 公里"; null shows
    // the refresh placeholder.
    val mileage = remainingKilometers?.let {
        "剩余 %.2f 公里".format(Locale.US, it)
    } ?: "里程待刷新"
    val monthly = if (monthlyActive) "月卡有效" else "无月卡"
    return "$account · $mileage · $monthly"
}

fun connectionGroupSummary(deviceChecked: Boolean): String = if (deviceChecked) {
    "云同步、远程控制 · 已做过设备自检"
} else {
    "云同步、远程控制与设备自检"
}

/**
 * An empty section list yields an empty string.
 */
fun advancedGroupSummary(
    sections: List<OptionsSection> = AdvancedOptionsSections
): String = sections.joinToString(separator = " · ") { it.title }
