/*
 * Performs one tracking tick: write a sample, save progress only after a successful write, then
 * report the outcome through RouteEnd.of.
 */
package dev.brinotec.kestrel.core.location

import java.util.concurrent.CancellationException

class RouteTicker(
    private val writeSample: () -> Boolean,
    private val saveProgress: () -> Unit,
    private val isFinished: () -> Boolean,
    // 进度保存失败被吞掉，交由调用方上报。
    private val onSaveFailure: (Throwable) -> Unit = {},
) {
    fun tick(): RouteEndState {
        val written = writeSample()
        val progressSaved = if (written) {
            // Cancellation is rethrown rather than reported; other save errors go to onSaveFailure
            // and yield false.
            runCatching(saveProgress).onFailure { error ->
                if (error is CancellationException) throw error
                onSaveFailure(error)
            }.isSuccess
        } else {
            // Nothing was written, so there is nothing to save; this counts as saved.
            true
        }
        return RouteEnd.of(wroteFinalSample = written, engineFinished = isFinished(), progressSaved = progressSaved)
    }
}
