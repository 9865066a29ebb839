/*
 * Turns incoming intents into mock-location work and tracks its progress.
 * toLocationOperationAction maps each intent's action, and onStartCommand dispatches it to
 * setPoint, startRoute or the engine's own pause, resume and update. The fields engine, point,
 * loop and billingRunId hold the one active run: holdPoint clears engine and startRoute clears
 * point, so at most one of them is set, and both null means idle. State leaves the instance
 * through the companion's StateFlows and through persist, which saves a snapshot of these fields.
 * onCreate must run before any command, because prefs and output are set up there.
 */
package dev.brinotec.kestrel.core.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.ServiceCompat
import dev.brinotec.kestrel.BuildConfig
import dev.brinotec.kestrel.R
import dev.brinotec.kestrel.core.billing.BillingPlaybackMeter
import dev.brinotec.kestrel.core.data.KestrelPrefs
import dev.brinotec.kestrel.core.data.MockPlaybackSettings
import dev.brinotec.kestrel.core.data.MockState
import dev.brinotec.kestrel.core.data.RouteState
import dev.brinotec.kestrel.core.data.SinglePointState
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The foreground service that writes the mock location: a fixed point, or a route ticked once a
 * second through [RouteTicker]. It runs the operations of [toLocationOperationAction], reports one
 * [LocationOperationResult] per request id, keeps [MockState] saved at the progress interval of
 * [MockPlaybackSettings], and takes the saved state up again when restarted without an action.
 */
class LocationService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the rest; Main.immediate puts the loops
     * on the main thread with the lifecycle callbacks, so the fields below are only touched from
     * that thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var prefs: KestrelPrefs
    private lateinit var output: MockProviderOutput
    /**
     * The snapshot is taken when a save runs, not when the writer is built, which is why prefs can
     * still be uninitialized here.
     */
    private val writer = MockStateWriter(::snapshot) { prefs.setMockState(it) }
    private val meter by lazy { BillingPlaybackMeter.getInstance(this) }
    private val billingStarter by lazy { BillingRouteStarter(scope, meter) }
    private var engine: MovementEngine? = null
    private var point: LatLng? = null
    /**
     * Filled by the output's callback and used by endRoute, so a finished route holds the point
     * that was actually written.
     */
    private var lastWritten: LatLng? = null
    private var loop: Job? = null
    /**
     * Set only after startRoute returns, since startRoute calls stopLoop, which finishes and
     * clears any run id already set.
     */
    private var billingRunId: String? = null
    /**
     * Replaced by the settings collector in onCreate; the value is in milliseconds, e.g. 5 seconds
     * gives 5000.
     */
    private var persistIntervalMs = MockPlaybackSettings.DEFAULT_PROGRESS_WRITE_INTERVAL_SECONDS * 1000L
    private var nextPersistAt = 0L
    private var foreground = false
    /**
     * The last posted text and actions, compared so an unchanged notification isn't posted again.
     */
    private var shownNotification: List<Any>? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        prefs = KestrelPrefs(this)
        // Health changes repost the notification only once in the foreground, because
        // showNotification itself calls startForeground.
        output = MockProviderOutput(
            AndroidMockProviderBackend(this),
            onHealthChanged = {
                mutableHealth.value = it
                if (foreground) showNotification()
            },
            onPointWritten = { lastWritten = it },
        )
        // The companion flows outlive each service instance, so a new instance starts them from a
        // clean state.
        mutableHealth.value = MockProviderHealth()
        mutableRuntime.value = RuntimeState.Idle
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.location_service_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = getString(R.string.location_service_channel_description) },
        )
        scope.launch {
            // A changed interval applies from the next scheduled save; the save time already set
            // stays.
            prefs.mockPlaybackSettings.collect { persistIntervalMs = it.progressWriteIntervalSeconds * 1000L }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification is posted and the foreground entered before any action is handled,
        // including ones that end up refused.
        showNotification()
        val action = intent?.action.toLocationOperationAction()
        // A restart by the system comes without an action: take the saved point or route up again.
        if (intent == null || action == null) {
            // Restoring only from Idle keeps a repeated action-less start from replacing a point
            // or route that is already running.
            if (runtime.value == RuntimeState.Idle) restore()
            return START_STICKY
        }
        // Without a caller id the result is still published, under a random id nobody waits for;
        // notification actions arrive this way.
        val requestId = intent.getStringExtra(EXTRA_REQUEST_ID) ?: UUID.randomUUID().toString()
        val report = { succeeded: Boolean, message: String ->
            mutableResult.value = LocationOperationResult(requestId, action, succeeded, message)
        }
        try {
            val message = when (action) {
                LocationOperationAction.SetPoint -> {
                    // A missing extra reads as NaN, and NaN is in no range, so the require below
                    // rejects it and the failure is reported.
                    val target = LatLng(intent.getDoubleExtra(EXTRA_LAT, Double.NaN), intent.getDoubleExtra(EXTRA_LNG, Double.NaN))
                    require(target.lat in -90.0..90.0 && target.lng in -180.0..180.0) { "坐标无效" }
                    setPoint(target)
                    "已开始定点定位"
                }
                LocationOperationAction.StartRoute -> {
                    val request = readRouteStartRequest(intent)
                    // Pausing before start makes the route begin held at its first sample.
                    if (request.startPaused) request.engine.pause()
                    // With billing, the route starts asynchronously: the result is reported from
                    // activate or failed, and the early return skips the report at the end of the
                    // try.
                    if (BuildConfig.BILLING_ENABLED) {
                        billingStarter.start(
                            request,
                            activate = { runId ->
                                startRoute(request.engine)
                                billingRunId = runId
                                report(true, "路线已开始")
                            },
                            failed = { report(false, it) },
                        )
                        return START_STICKY
                    }
                    startRoute(request.engine)
                    "路线已开始"
                }
                LocationOperationAction.Pause -> {
                    route().pause()
                    "已暂停"
                }
                LocationOperationAction.Resume -> {
                    route().resume()
                    "已继续"
                }
                LocationOperationAction.UpdateRouteSettings -> {
                    val engine = route()
                    // No speed extra means the speed stays unchanged; a given speed is checked
                    // against the route's own points, e.g. 0 km/h is refused with the validation
                    // message.
                    val speed = if (intent.hasExtra(EXTRA_SPEED_KMH)) intent.getDoubleExtra(EXTRA_SPEED_KMH, Double.NaN) else null
                    speed?.let { validateRouteRequest(engine.points, it)?.let { message -> throw IllegalArgumentException(message) } }
                    // An unknown mode name makes valueOf throw, which the catch reports as a
                    // failure.
                    engine.update(RouteSettingsUpdate(speed, intent.getStringExtra(EXTRA_ROUTE_MODE)?.let { MovementEngine.Mode.valueOf(it) }))
                    "路线设置已更新"
                }
                LocationOperationAction.Stop -> {
                    // The loop is stopped before the fields are cleared, and Idle is published
                    // before saving, so the saved snapshot is Idle.
                    stopLoop()
                    engine = null
                    point = null
                    publish(RuntimeState.Idle)
                    persist()
                    // A failed provider stop throws into the catch; with engine and point already
                    // null, the catch then leaves the foreground too.
                    output.stop().getOrThrow()
                    foreground = false
                    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    "已停止"
                }
            }
            // These actions change the running engine without restarting the loop, so the new
            // state is published and saved here; SetPoint and StartRoute do both inside.
            if (action == LocationOperationAction.Pause || action == LocationOperationAction.Resume ||
                action == LocationOperationAction.UpdateRouteSettings
            ) {
                publishRoute()
                persist()
            }
            report(true, message)
        } catch (error: Exception) {
            report(false, error.message ?: "操作失败")
            // A refused request leaves nothing to write: leave the foreground, as Stop does.
            if (engine == null && point == null) {
                foreground = false
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        foreground = false
        // Cancelling the scope stops the tick loop and the settings collector; the save scope is
        // separate and keeps running.
        scope.cancel()
        engine = null
        output.stop()
        super.onDestroy()
    }

    /**
     * The exception's message becomes the reported failure text.
     */
    private fun route(): MovementEngine = engine ?: throw IllegalStateException("没有正在运行的路线")

    private fun setPoint(target: LatLng) {
        // The new point is written once before the old loop is cancelled.
        output.start()
        output.write(target)
        stopLoop()
        holdPoint(target, null)
    }

    /** Stays at [target], written once a second; [end] is the end of the route that led here. */
    private fun holdPoint(target: LatLng, end: RouteEndState?) {
        engine = null
        point = target
        publish(RuntimeState.Single(target, end))
        persist()
        loop = scope.launch {
            while (true) {
                delay(TICK_MS)
                // A failed write is dropped and the loop writes again next second.
                runCatching { output.write(target) }
            }
        }
    }

    private fun startRoute(engine: MovementEngine) {
        output.start()
        stopLoop()
        this.engine = engine
        point = null
        publishRoute()
        persist()
        // The first timed save comes a full interval after the save just made.
        nextPersistAt = SystemClock.elapsedRealtime() + persistIntervalMs
        // writeSample reports whether the write worked; saveProgress checkpoints billing on every
        // tick but saves state only when due, e.g. with 10 s, at the first tick 10 s or more after
        // the last save.
        val ticker = RouteTicker(
            writeSample = {
                val sample = engine.sample()
                runCatching { output.write(sample.point, sample.speedMps.toFloat(), sample.bearingDeg.toFloat()) }.isSuccess
            },
            saveProgress = {
                billingRunId?.let { meter.checkpoint(it, engine.traveledMeters) }
                if (SystemClock.elapsedRealtime() >= nextPersistAt) {
                    nextPersistAt = SystemClock.elapsedRealtime() + persistIntervalMs
                    persist()
                }
            },
            isFinished = { engine.finished },
        )
        loop = scope.launch {
            var last = SystemClock.elapsedRealtime()
            while (true) {
                val now = SystemClock.elapsedRealtime()
                // The engine moves by the real time between ticks, not by TICK_MS, so a late
                // wake-up still covers the right distance: 1.2 s at 5 m/s is 6 m. The first pass
                // moves 0.
                engine.advance((now - last) / 1000.0)
                last = now
                val end = ticker.tick()
                // Any end other than None stops this loop: endRoute replaces it with a point loop,
                // and the coroutine returns.
                if (end != RouteEndState.None) return@launch endRoute(end)
                publishRoute()
                delay(TICK_MS)
            }
        }
    }

    /** The route is over: hold the last written point and tell how it ended. */
    private fun endRoute(end: RouteEndState) {
        // With no reported write it takes the engine's current sample; with neither, nothing
        // changes.
        val at = lastWritten ?: engine?.sample()?.point ?: return
        stopLoop()
        // holdPoint clears the engine, so from here snapshots save a single point.
        holdPoint(at, end)
    }

    private fun stopLoop() {
        loop?.cancel()
        loop = null
        // The billing run is finished in the background; the id is cleared at once, so it is
        // finished once.
        billingRunId?.let { scope.launch { meter.tryFinish(it) } }
        billingRunId = null
    }

    private fun restore() = scope.launch {
        // Only the first value of the saved state is read.
        val saved = prefs.mockState.first()
        runCatching {
            when (saved?.mode) {
                MockState.Mode.Single -> setPoint(checkNotNull(saved.single).target)
                MockState.Mode.Route -> with(checkNotNull(saved.route)) {
                    // An unreadable mode name falls back to Once rather than failing the restore.
                    val routeMode = runCatching { MovementEngine.Mode.valueOf(mode) }.getOrDefault(MovementEngine.Mode.Once)
                    startRoute(
                        MovementEngine(waypoints, speedKmh / 3.6, routeMode, paceSections).also {
                            // Progress and pause are set before startRoute, so its first sample
                            // and save already show the saved position.
                            it.traveledMeters = progressMeters
                            if (paused) it.pause()
                        },
                    )
                    // Assigned after startRoute for the same reason as in StartRoute: startRoute's
                    // stopLoop would finish and clear an earlier value.
                    if (BuildConfig.BILLING_ENABLED) billingRunId = meter.pendingRunId()
                }
                else -> error("nothing saved")
            }
        }.onFailure {
            // Any failure, including nothing saved, leaves nothing to run, so the service leaves
            // the foreground and stops.
            foreground = false
            ServiceCompat.stopForeground(this@LocationService, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * A route wins over a point; the speed is stored back in km/h, e.g. 5 m/s saves as 18.
     */
    private fun snapshot(): MockState = engine?.let {
        MockState(
            MockState.Mode.Route,
            route = RouteState(it.points, it.speedMps * 3.6, it.mode.name, it.paceSections, it.traveledMeters, it.paused),
        )
    } ?: point?.let { MockState(MockState.Mode.Single, single = SinglePointState(it)) } ?: MockState(MockState.Mode.Idle)

    /** Saves the state; a failed save ends a running route with [RouteEndState.StorageFailed]. */
    private fun persist() = persistScope.launch {
        try {
            writer.persist()
        } catch (error: IOException) {
            // Only IOException ends a route; with no engine the failed save is left as is.
            if (engine != null) endRoute(RouteEndState.StorageFailed)
        }
    }

    private fun publishRoute() {
        // Without an engine there is no route to publish and the runtime state stays as it was.
        val engine = engine ?: return
        publish(
            RuntimeState.Route(
                engine.points, engine.sample().point, engine.traveledMeters, engine.speedMps * 3.6, engine.mode, engine.paused,
            ),
        )
    }

    private fun publish(state: RuntimeState) {
        mutableRuntime.value = state
        if (foreground) showNotification()
    }

    /** Posts the notification for the current state and health, when it changed. */
    private fun showNotification() {
        val state = runtime.value
        // Provider health comes first: any failed or degraded status hides the running state's
        // text.
        val text = when {
            health.value.status == MockProviderStatus.CleanupFailed -> R.string.location_service_cleanup_failed
            health.value.status == MockProviderStatus.Failed -> R.string.location_service_write_failed
            health.value.status == MockProviderStatus.Degraded -> R.string.location_service_write_degraded
            state is RuntimeState.Single -> R.string.location_service_text_single
            state is RuntimeState.Route && state.paused -> R.string.location_service_text_route_paused
            state is RuntimeState.Route -> R.string.location_service_text_route_playing
            else -> R.string.location_service_text_ready
        }
        val actions = buildList {
            if (state is RuntimeState.Route) {
                add(if (state.paused) ACTION_RESUME to R.string.location_service_action_resume else ACTION_PAUSE to R.string.location_service_action_pause)
            }
            add(ACTION_STOP to R.string.location_service_action_stop)
        }
        // The check only applies in the foreground, so a first call always posts and enters the
        // foreground.
        if (foreground && shownNotification == listOf(text, actions)) return
        shownNotification = listOf(text, actions)
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.location_service_title))
            .setContentText(getString(text))
            .setOngoing(true)
        // Each action gets its own request code from its name, so the Pause, Resume and Stop
        // intents don't replace one another.
        actions.forEach { (action, label) ->
            val intent = PendingIntent.getService(
                this, action.hashCode(), Intent(this, LocationService::class.java).setAction(action),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            notification.addAction(Notification.Action.Builder(Icon.createWithResource(this, R.mipmap.ic_launcher), getString(label), intent).build())
        }
        // Every post goes through startForeground with the location type, which also updates a
        // notification already shown.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        foreground = true
    }

    companion object {
        const val ACTION_SET_LOCATION = "dev.brinotec.kestrel.action.SET_LOCATION"
        const val ACTION_START_ROUTE = "dev.brinotec.kestrel.action.START_ROUTE"
        const val ACTION_PAUSE = "dev.brinotec.kestrel.action.PAUSE"
        const val ACTION_RESUME = "dev.brinotec.kestrel.action.RESUME"
        const val ACTION_STOP = "dev.brinotec.kestrel.action.STOP"
        const val ACTION_UPDATE_ROUTE_SETTINGS = "dev.brinotec.kestrel.action.UPDATE_ROUTE_SETTINGS"

        /** The id the caller finds again in [lastResult]. */
        const val EXTRA_REQUEST_ID = "request_id"
        const val EXTRA_LAT = "lat"
        const val EXTRA_LNG = "lng"

        /** Route start and settings update extras, as [readRouteStartRequest] reads them. */
        const val EXTRA_SPEED_KMH = "speed_kmh"
        const val EXTRA_ROUTE_MODE = "route_mode"

        private const val CHANNEL_ID = "location_service"
        private const val NOTIFICATION_ID = 1
        private const val TICK_MS = 1_000L

        /** Saves outlive the service, so the state written on stop reaches the disk. */
        private val persistScope = MainScope()
        private val mutableHealth = MutableStateFlow(MockProviderHealth())
        private val mutableRuntime = MutableStateFlow<RuntimeState>(RuntimeState.Idle)
        /**
         * Null until the first operation of the process reports.
         */
        private val mutableResult = MutableStateFlow<LocationOperationResult?>(null)

        val health: StateFlow<MockProviderHealth> = mutableHealth.asStateFlow()
        val runtime: StateFlow<RuntimeState> = mutableRuntime.asStateFlow()

        /** The latest operation's result; each request id is answered once. */
        val lastResult: StateFlow<LocationOperationResult?> = mutableResult.asStateFlow()
    }
}

/**
 * Null, for no action or an unknown one, is what onStartCommand treats as a restart to restore
 * from.
 */
internal fun String?.toLocationOperationAction(): LocationOperationAction? = when (this) {
    LocationService.ACTION_SET_LOCATION -> LocationOperationAction.SetPoint
    LocationService.ACTION_START_ROUTE -> LocationOperationAction.StartRoute
    LocationService.ACTION_PAUSE -> LocationOperationAction.Pause
    LocationService.ACTION_RESUME -> LocationOperationAction.Resume
    LocationService.ACTION_STOP -> LocationOperationAction.Stop
    LocationService.ACTION_UPDATE_ROUTE_SETTINGS -> LocationOperationAction.UpdateRouteSettings
    else -> null
}
