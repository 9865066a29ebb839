/*
 * Turns the outcome flags of a route run into a RouteEndState and maps each state to user-facing
 * text. The flag-based of() checks its flags in a fixed order, so an earlier failure hides any
 * later one. The runtime-based of() only reads the end already stored on a Single runtime.
 * message() and shortTitle() then give the long and short text for that state, and isError() sorts
 * the states into failures and non-failures.
 */
package dev.brinotec.kestrel.core.location

/** 路线终点状态的构造与用户文案。 */
object RouteEnd {
  private const val COMPLETED_MESSAGE = "路线已完成，已停止移动并停留在终点。"
  private const val OUTPUT_FAILED_MESSAGE =
    "定位写入失败，路线已中断：没有走到终点，现在停在最后一次成功写入的位置。请确认开发者选项里的模拟位置信息应用仍然是本应用，然后重新开始。"
  private const val INTERRUPTED_MESSAGE =
    "路线意外中断，已经停下。已经记下的里程照常结算，不会重复扣。可以直接重新开始；如果反复出现，请在设置里跑一次设备自检。"

  private const val STORAGE_FAILED_MESSAGE =
    "里程进度没能写入本机存储，路线已停止。这不是定位问题 —— 模拟定位本身是正常的。已经记下的里程照常结算，不会重复扣；请检查手机存储空间后重新开始。"

  /**
   * 统一构造器。输出失败优先于存储失败，其次是完成；
   * 没完成也没失败的缺省归 [RouteEndState.None]。
   */
  fun of(wroteFinalSample: Boolean, engineFinished: Boolean, progressSaved: Boolean = true): RouteEndState =
    when {
      // For example, wroteFinalSample=false with progressSaved=false still gives OutputFailed,
      // because this branch is checked first.
      !wroteFinalSample -> RouteEndState.OutputFailed
      !progressSaved -> RouteEndState.StorageFailed
      // This branch is reached only when both output and storage succeeded; with
      // engineFinished=false the result is None.
      engineFinished -> RouteEndState.Completed
      else -> RouteEndState.None
    }

  /** 从 [RuntimeState] 读终点量。非 Single（含 null）或没有终点量时归 [RouteEndState.None]。 */
  fun of(runtime: RuntimeState?): RouteEndState = when (runtime) {
    is RuntimeState.Single -> runtime.end ?: RouteEndState.None
    else -> RouteEndState.None
  }

  /** 用户句。[RouteEndState.None] 不产句。 */
  fun message(state: RouteEndState): String? = when (state) {
    RouteEndState.Completed -> COMPLETED_MESSAGE
    RouteEndState.OutputFailed -> OUTPUT_FAILED_MESSAGE
    RouteEndState.StorageFailed -> STORAGE_FAILED_MESSAGE
    // The flag-based of() never returns Interrupted, so this text appears only for an end stored
    // on the runtime.
    RouteEndState.Interrupted -> INTERRUPTED_MESSAGE
    // None has no long sentence, but it still gets a short title below.
    RouteEndState.None -> null
  }

  /**
   * 各状态的短标题。
   * 各状态单独给摘要，不调用 [message]。
   */
  fun shortTitle(state: RouteEndState): String = when (state) {
    RouteEndState.Completed -> "路线已完成，停留终点"
    RouteEndState.OutputFailed -> "定位写入失败，路线已中断"
    RouteEndState.StorageFailed -> "里程进度保存失败，路线已停止"
    RouteEndState.Interrupted -> "路线意外中断"
    RouteEndState.None -> "定点定位中"
  }

  /**
   * 该状态是不是"不正常的终点"。
   * `None` 归正常，[RouteEndState.Completed] 是成功。
   */
  fun isError(state: RouteEndState): Boolean =
    state != RouteEndState.None && state != RouteEndState.Completed
}
