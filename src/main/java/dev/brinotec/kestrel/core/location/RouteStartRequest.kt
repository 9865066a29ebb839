/*
 * Parses a route start Intent into an immutable request that holds the waypoints, speed, mode and
 * a MovementEngine built from them. Bad coordinates or a bad speed throw IllegalArgumentException
 * before the engine is built.
 */
package dev.brinotec.kestrel.core.location

import android.content.Intent

/** 一条路线的启动请求。不可变。 */
data class RouteStartRequest(
  val waypoints: List<LatLng>,
  val speedKmh: Double,
  val mode: MovementEngine.Mode,
  val engine: MovementEngine,
  val startPaused: Boolean,
)

const val EXTRA_START_PAUSED = "start_paused"

fun readRouteStartRequest(intent: Intent): RouteStartRequest {
    val lats = intent.getDoubleArrayExtra("lats")
    val lngs = intent.getDoubleArrayExtra("lngs")
    // Latitudes and longitudes are paired by index, so arrays that are missing or of different
    // sizes are rejected.
    require(lats != null && lngs != null && lats.size == lngs.size) { "路线数据不完整" }
    val waypoints = lats.indices.map { LatLng(lats[it], lngs[it]) }
    // A missing speed reads as NaN and is passed to validateRouteRequest; any message it returns
    // becomes the exception.
    val speed = intent.getDoubleExtra(LocationService.EXTRA_SPEED_KMH, Double.NaN)
    validateRouteRequest(waypoints, speed)?.let { throw IllegalArgumentException(it) }
    val modeName = intent.getStringExtra(LocationService.EXTRA_ROUTE_MODE) ?: MovementEngine.Mode.Once.name
    // An unknown mode name falls back to Once instead of failing.
    val mode = runCatching { MovementEngine.Mode.valueOf(modeName) }.getOrDefault(MovementEngine.Mode.Once)
    // speed / 3.6 converts km/h to m/s, so 18 km/h becomes 5 m/s. Mismatched pace arrays throw
    // here.
    val engine = MovementEngine(
        points = waypoints,
        speedMps = speed / 3.6,
        mode = mode,
        paceSections = intent.readPaceSections(),
    )
    return RouteStartRequest(
        waypoints = waypoints,
        speedKmh = speed,
        mode = mode,
        engine = engine,
        startPaused = intent.getBooleanExtra(EXTRA_START_PAUSED, false),
    )
}
