package dev.brinotec.kestrel.core.cloud

import android.content.Context
import android.content.Intent
import android.os.Build
import dev.brinotec.kestrel.core.data.KestrelPrefs
import dev.brinotec.kestrel.core.data.RemoteControlPendingAck
import dev.brinotec.kestrel.core.data.RemoteControlSettings
import dev.brinotec.kestrel.core.location.LocationService
import dev.brinotec.kestrel.core.location.RuntimeState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class RegisterRemoteDeviceRequest(val clientDeviceId: String, val name: String)

@Serializable
internal data class RemoteDevicePayload(val id: String, val userId: String? = null)

@Serializable
internal data class RemoteDeviceResponse(val device: RemoteDevicePayload)

/** The playback state the service's [RuntimeState] reports as. */
internal fun RuntimeState.toRemotePlaybackState(): RemotePlaybackState = when (this) {
    RuntimeState.Idle -> RemotePlaybackState.IDLE
    is RuntimeState.Single -> RemotePlaybackState.SINGLE
    is RuntimeState.Route -> if (paused) RemotePlaybackState.PAUSED else RemotePlaybackState.ROUTE
}

/**
 * Remote control: while it is enabled and a cloud session is stored, registers this device, polls
 * its commands, runs each through [LocationService] as the map tab does, acknowledges it with the
 * outcome and reports the playback state. Acks that could not be sent wait in
 * [RemoteControlSettings.pendingAcks] and go first next time.
 */
class RemoteControlPoller(
    context: Context,
    private val playbackState: RemotePlaybackStateProvider =
        RemotePlaybackStateProvider { LocationService.runtime.value.toRemotePlaybackState() },
) {
    private val context = context.applicationContext
    private val prefs = KestrelPrefs(this.context)
    private val auth = CloudAuthRepository(this.context)
    private val api = auth.apiClient

    /** Polls every [POLL_INTERVAL_MS] until remote control is off or no one is signed in. */
    suspend fun run() {
        while (runCatching { pollOnce() }.getOrDefault(true)) delay(POLL_INTERVAL_MS)
    }

    /** One round; false, with nothing sent, when remote control is off or no one is signed in. */
    suspend fun pollOnce(): Boolean {
        var settings = prefs.remoteControlSettingsValue()
        val session = auth.currentSession()
        if (!settings.enabled || session == null) return false
        if (settings.serverDeviceId == null || settings.registeredSessionId != session.sessionId) {
            val clientDeviceId = settings.clientDeviceId ?: UUID.randomUUID().toString()
            val request = RegisterRemoteDeviceRequest(clientDeviceId, settings.deviceName?.ifBlank { null } ?: Build.MODEL)
            val device = call<RemoteDeviceResponse>("POST", "/v1/remote/devices", api.json.encodeToString(request)).device
            settings = update {
                it.copy(clientDeviceId = clientDeviceId, serverDeviceId = device.id, registeredUserId = device.userId, registeredSessionId = session.sessionId)
            }
        }
        val deviceId = settings.serverDeviceId!!
        val clientDeviceId = settings.clientDeviceId!!
        if (settings.pendingAcks.isNotEmpty()) {
            val unsent = settings.pendingAcks.filterNot { sendAck(it) }
            update { it.copy(pendingAcks = unsent) }
        }
        val poll = api.json.encodeToString(PollRemoteCommandsRequest(clientDeviceId))
        call<RemoteCommandsPollResponse>("POST", "/v1/remote/devices/$deviceId/commands/poll", poll).commands.forEach { command ->
            val error = try {
                execute(command)
            } catch (failure: IllegalArgumentException) {
                failure.message ?: "Invalid command"
            }
            val status = if (error == null) RemoteCommandStatus.SUCCEEDED else RemoteCommandStatus.FAILED
            val ack = RemoteControlPendingAck(deviceId, command.id, clientDeviceId, session.sessionId, status.name, settings.registeredUserId, error)
            if (!sendAck(ack)) update { it.copy(pendingAcks = it.pendingAcks + ack) }
        }
        val report = api.json.encodeToString(ReportDeviceStateRequest(clientDeviceId, playbackState.current()))
        call<ReportDeviceStateResponse>("PUT", "/v1/remote/devices/$deviceId/state", report)
        return true
    }

    /** Sends the intent the map tab would and waits for its result; the error, or null on success. */
    private suspend fun execute(command: RemoteCommandPayload): String? {
        val requestId = UUID.randomUUID().toString()
        val intent = Intent(context, LocationService::class.java).putExtra(LocationService.EXTRA_REQUEST_ID, requestId)
        when (command.type) {
            "SET_POINT" -> api.json.decodeFromJsonElement(RemoteSetPointPayload.serializer(), command.payload).point.let {
                intent.setAction(LocationService.ACTION_SET_LOCATION)
                    .putExtra(LocationService.EXTRA_LAT, it.latitude)
                    .putExtra(LocationService.EXTRA_LNG, it.longitude)
            }
            "START_ROUTE" -> api.json.decodeFromJsonElement(RemoteStartRoutePayload.serializer(), command.payload).let { route ->
                intent.setAction(LocationService.ACTION_START_ROUTE)
                    .putExtra("lats", route.waypoints.map { it.latitude }.toDoubleArray())
                    .putExtra("lngs", route.waypoints.map { it.longitude }.toDoubleArray())
                    .putExtra(LocationService.EXTRA_SPEED_KMH, route.speedKmh)
                    .putExtra(LocationService.EXTRA_ROUTE_MODE, route.mode.mode.name)
            }
            else -> return "Unknown command ${command.type}"
        }
        context.startForegroundService(intent)
        val result = withTimeoutOrNull(RESULT_TIMEOUT_MS) { LocationService.lastResult.first { it?.requestId == requestId } }
        return when {
            result == null -> "The location service did not answer"
            result.succeeded -> null
            else -> result.message
        }
    }

    /** True once the service took [ack]. */
    private suspend fun sendAck(ack: RemoteControlPendingAck): Boolean = runCatching {
        val request = AckRemoteCommandRequest(ack.clientDeviceId, RemoteCommandStatus.valueOf(ack.status), ack.errorMessage)
        call<JsonObject>("POST", "/v1/remote/devices/${ack.deviceId}/commands/${ack.commandId}/ack", api.json.encodeToString(request))
    }.isSuccess

    /** Calls the service with the stored session, refreshed once on a 401. */
    private suspend inline fun <reified T> call(method: String, path: String, body: String): T {
        val session = auth.currentSession() ?: throw IllegalStateException("Not signed in to the cloud")
        return withAuthorizedSession(auth, session) { api.send<T>(method, path, body, it.accessToken) }
    }

    private suspend fun update(change: (RemoteControlSettings) -> RemoteControlSettings): RemoteControlSettings =
        change(prefs.remoteControlSettingsValue()).also { prefs.setRemoteControlSettings(it) }

    companion object {
        private const val POLL_INTERVAL_MS = 5_000L
        private const val RESULT_TIMEOUT_MS = 60_000L
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        private var job: Job? = null

        /** Starts polling unless it runs already; it ends by itself once remote control is off or signed out. */
        fun start(context: Context) {
            if (job?.isActive != true) job = scope.launch { RemoteControlPoller(context).run() }
        }
    }
}
