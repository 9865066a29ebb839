package dev.brinotec.kestrel.feature.options

/** 选项的三组，各带标题、副标题与默认是否展开。 */
enum class OptionsGroup(val title: String, val subtitle: String, val defaultExpanded: Boolean = false) {
    /**
     * Only group expanded by default; the other two default to collapsed.
     */
    Account("我的账号", "手机号登录、里程与月卡", defaultExpanded = true),
    Connection("连接与诊断", "服务连接状态与这台设备的自检"),
    Advanced("进阶设置", "启动方式、地图链接、路线生成、进度恢复")
}
