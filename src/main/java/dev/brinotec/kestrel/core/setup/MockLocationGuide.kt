/*
 * Supplies the text and settings screens that guide the user to select this app as the mock
 * location app. Every function branches on whether developer options are already on. If they are
 * off, the user is sent to the device-info screen to turn them on first.
 */
package dev.brinotec.kestrel.core.setup

/** The developer-options path is only useful after it is enabled. */
object MockLocationGuide {
    fun destinations(developerOptionsEnabled: Boolean): List<SetupDestination> =
        if (developerOptionsEnabled) {
            listOf(SetupDestination.DeveloperOptions, SetupDestination.AllSettings)
        } else {
            listOf(SetupDestination.DeviceInfo, SetupDestination.AllSettings)
        }

    fun title(developerOptionsEnabled: Boolean, appLabel: String): String = if (developerOptionsEnabled) {
        "选择「$appLabel」为模拟位置应用"
    } else {
        "先打开开发者选项"
    }

    fun message(developerOptionsEnabled: Boolean, appLabel: String): String = if (developerOptionsEnabled) {
        "开发者选项 →「模拟位置信息应用」→ 选择「$appLabel」，然后回到这里点「重新检查」。"
    } else {
        "这台设备还没打开开发者选项。设置 →「关于手机」→ 连续点 7 次「版本号」（可能要输入锁屏密码），" +
            "开发者选项就会出现在设置里；再进开发者选项 →「模拟位置信息应用」→ 选择「$appLabel」，回到这里点「重新检查」。"
    }

    fun actionLabel(developerOptionsEnabled: Boolean): String = if (developerOptionsEnabled) {
        "打开开发者选项"
    } else {
        "打开「关于手机」"
    }

    /**
     * Takes no developer-options flag and always describes the full path, including turning on
     * developer options.
     */
    fun manualHint(appLabel: String): String =
        "没能打开系统设置页。请手动操作：设置 →「关于手机」→ 连点「版本号」打开开发者选项 →" +
            "「模拟位置信息应用」→ 选择「$appLabel」。"
}
