package dev.brinotec.kestrel.feature.map

import dev.brinotec.kestrel.core.location.LatLng
import dev.brinotec.kestrel.core.location.MovementEngine

/** 地图重绘所需的运行状态与路线输入。 */
internal data class MapRender(
    val runState: RunState,
    val waypoints: List<LatLng>,
    val speedKmh: Double,
    val routeMode: MovementEngine.Mode,
)
