package dev.brinotec.kestrel.feature.options

import java.util.Locale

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
    // Locale.US keeps "." as the decimal separator whatever the device locale; 3.456 renders as
    // 3.46.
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
 * Titles follow list order; an empty list yields an empty string.
 */
fun advancedGroupSummary(
    sections: List<OptionsSection> = AdvancedOptionsSections
): String = sections.joinToString(separator = " · ") { it.title }
