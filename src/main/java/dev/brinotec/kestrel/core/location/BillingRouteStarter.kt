/*
 * Bills a single-run route by its total length and starts it only after the meter grants a
 * session. start sums the leg distances, asks the meter on the IO dispatcher for a session sized
 * in whole meters, then calls activate on Main. Any failure finishes that session and is reported
 * through failed. The companion's pendingId marks a start in progress across all instances.
 */
package dev.brinotec.kestrel.core.location

import dev.brinotec.kestrel.core.billing.BillingPlaybackMeter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BillingRouteStarter(
    private val scope: CoroutineScope,
    private val meter: BillingPlaybackMeter,
) {
    private var job: Job? = null

    fun cancel() {
        job?.cancel()
        job = null
        pendingId = null
    }

    fun start(
        request: RouteStartRequest,
        activate: (String) -> Unit,
        failed: (String) -> Unit,
    ) {
        require(request.mode == MovementEngine.Mode.Once) { "计费版仅支持有限单次路线" }
        // Sums the haversine distance of consecutive waypoint pairs, so fewer than two waypoints
        // give 0.0.
        val lengthMeters = request.waypoints
            .zipWithNext()
            .fold(0.0) { length, (from, to) -> length + haversineMeters(from, to) }
        val id = UUID.randomUUID().toString()
        pendingId = id
        job = scope.launch(Dispatchers.Main.immediate) {
            var sessionId: String? = null
            try {
                sessionId = withContext(Dispatchers.IO) {
                    // Small tolerance so floating-point noise does not bill an extra meter.
                    meter.prepare(ceil(lengthMeters - 1e-6).toInt())
                }
                // Stops here if cancelled during prepare, so a cancelled start never activates.
                ensureActive()
                activate(sessionId)
            } catch (error: CancellationException) {
                // Rethrown so that cancellation is not reported through failed.
                throw error
            } catch (error: Exception) {
                // Releases a session granted before activate threw.
                sessionId?.let { meter.tryFinish(it) }
                failed(error.message ?: "授权失败，请刷新权益后重试")
            } finally {
                // Clears only its own id, so a newer start's marker survives this job ending.
                if (pendingId == id) pendingId = null
            }
        }
    }

    companion object {
        @Volatile
        var pendingId: String? = null
            private set
    }
}
