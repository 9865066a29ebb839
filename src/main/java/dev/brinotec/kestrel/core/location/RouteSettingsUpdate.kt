package dev.brinotec.kestrel.core.location

/** 控制通道携带的运行中设置。`null` 字段表示"不改该项"，不是"清空"。 */
data class RouteSettingsUpdate(
  val speedKmh: Double?,
  val mode: MovementEngine.Mode?,
)
