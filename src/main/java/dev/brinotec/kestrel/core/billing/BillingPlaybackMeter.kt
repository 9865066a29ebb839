/*
 * Tracks one metered playback run at a time and stores it as JSON under a single preferences key,
 * so progress survives a restart. prepare settles any leftover run, saves a new run with a random
 * id, then reserves its distance through the client. checkpoint raises the stored progress, and
 * finish or tryFinish settle that progress and delete the record. Suspending calls are serialized
 * by the mutex, while every preferences read or write goes through stateLock, so checkpoint never
 * suspends.
 */
package dev.brinotec.kestrel.core.billing

import android.content.Context

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class BillingPlaybackMeter private constructor(context: Context) {
    private val client = BillingClient(context)
    private val prefs = context.getSharedPreferences("kestrel_billing_run", Context.MODE_PRIVATE)
    private val mutex = Mutex()
    private val stateLock = Any()
    private val json = Json { ignoreUnknownKeys = true }
    private val mutableMessage = MutableStateFlow<String?>(null)
    val message = mutableMessage.asStateFlow()

    val configured get() = client.configured

    fun pendingRunId(): String? {
        synchronized(stateLock) {
            return read()?.runId
        }
    }

    suspend fun prepare(maxMeters: Int): String = mutex.withLock {
        // Accepts 1 to 20000 meters; anything else throws before a run is stored.
        require(maxMeters in 1..<20_001) { "计费路线须在 20 公里以内" }
        // Passing null settles whatever run is stored, so a new run never overwrites an unsettled
        // one.
        finishPendingLocked(expectedRunId = null)
        val run = PendingBillingRun(UUID.randomUUID().toString(), maxMeters)
        // The run is saved before reserve, so if reserve throws, the record stays and a later
        // finish or prepare settles it.
        save(run)
        client.reserve(run.runId, maxMeters)
        mutableMessage.value = "本次已预留里程，停止后按实际执行距离结算。"
        run.runId
    }

    fun checkpoint(runId: String?, meters: Double) {
        runId ?: return
        synchronized(stateLock) {
            // A checkpoint for a different run id, or when nothing is stored, is ignored.
            val run = read()?.takeIf { it.runId == runId } ?: return
            // Progress never goes backwards and never exceeds the reserved distance.
            val progress = Math.ceil(meters).toInt()
                .coerceIn(run.progressMeters, run.maxMeters)
            save(run.copy(progressMeters = progress))
        }
    }

    suspend fun finish(runId: String? = null) {
        mutex.withLock { finishPendingLocked(runId) }
    }

    suspend fun tryFinish(runId: String? = null) {
        try {
            finish(runId)
        } catch (cancel: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; any other failure only posts
            // a message and keeps the record for a retry.
            throw cancel
        } catch (error: Exception) {
            mutableMessage.value = "上次里程结算待联网完成。实际进度已保存在本机，恢复连接后请刷新权益。"
        }
    }

    private suspend fun finishPendingLocked(expectedRunId: String?) {
        val run = synchronized(stateLock) { read() } ?: return
        if (expectedRunId != null && run.runId != expectedRunId) return
        try {
            client.settle(run.runId, run.progressMeters, true)
        } catch (error: BillingApiException) {
            // A run unknown to the server is treated as already settled.
            if (error.status != 404) throw error
        }
        synchronized(stateLock) {
            // checkpoint can save newer progress while settle runs, so the record is re-read and
            // removed only if it still belongs to this run.
            val pending = read()
            if (pending?.runId == run.runId)
                check(prefs.edit().remove("pending").commit()) { "无法保存结算结果，请重试" }
        }
        mutableMessage.value = "上次按 ${run.progressMeters} 米结算，未使用的预留里程已返还。"
    }

    private fun read(): PendingBillingRun? =
        prefs.getString("pending", null)?.let { json.decodeFromString<PendingBillingRun?>(it) }

    private fun save(run: PendingBillingRun) {
        synchronized(stateLock) {
            check(prefs.edit().putString("pending", json.encodeToString(run)).commit()) {
                "无法保存计费进度，已停止继续执行"
            }
        }
    }

    companion object {
        @Volatile private var instance: BillingPlaybackMeter? = null
        fun getInstance(context: Context) = instance ?: synchronized(this) {
            instance ?: BillingPlaybackMeter(context.applicationContext).also { instance = it }
        }
    }
}
