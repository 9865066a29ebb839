package dev.brinotec.kestrel.core.location

/** 一条路线的启动请求。不可变。 */
data class RouteStartRequest(
  val waypoints: List<LatLng>,
  val speedKmh: Double,
  val mode: MovementEngine.Mode,
  val engine: MovementEngine,
  val startPaused: Boolean,
)
