package dev.brinotec.kestrel.core.location

/**
 * 路线"终点"意味着什么。
 */
enum class RouteEndState {
  /** 还没有终点结果。 */
  None,

  /** 路线走完并停在终点。 */
  Completed,

  /** 定位没能写入，设备停在最后一次成功写入的位置。 */
  OutputFailed,

  /** 里程进度没能写入本机存储，路线已停止。 */
  StorageFailed,

  /** 路线意外中断。 */
  Interrupted,
}
