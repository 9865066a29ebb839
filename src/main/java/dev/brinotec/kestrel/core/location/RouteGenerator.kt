package dev.brinotec.kestrel.core.location

import kotlin.random.Random

/**
 * Generates a random path: a waypoint list starting at the given point, each step deviating
 * from the previous heading by a random turn.
 */
object RouteGenerator {
  /**
   * @param pointCount total waypoints including the start (>= 2)
   * @param spacingMeters distance between consecutive waypoints
   * @param turnVarianceDeg half-width of the per-step turn cone (heading drift between
   *   consecutive segments)
   * @param random injectable for deterministic tests
   */
  fun generate(
    start: LatLng,
    pointCount: Int,
    spacingMeters: Double,
    turnVarianceDeg: Double = 60.0,
    random: Random = Random.Default,
  ): List<LatLng> {
    require(pointCount >= 2) { "pointCount must be at least 2" }
    require(spacingMeters > 0) { "spacingMeters must be positive" }

    val result = ArrayList<LatLng>(pointCount)
    result.add(start)

    var bearing = random.nextDouble(0.0, 360.0)
    var current = start
    // Runs pointCount - 1 times because the start already fills the first slot.
    repeat(pointCount - 1) {
      // Kotlin % keeps the dividend's sign, e.g. 10 + (-30) gives -20, which the next line wraps
      // to 340.
      bearing = (bearing + random.nextDouble(-turnVarianceDeg, turnVarianceDeg)) % 360.0
      if (bearing < 0) bearing += 360.0
      current = destinationPoint(current, bearing, spacingMeters)
      result.add(current)
    }

    return result
  }
}
