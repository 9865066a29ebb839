package dev.brinotec.kestrel.core.location

/** A single mock location sample. */
data class MockSample(
    val point: LatLng,
    val speedMps: Double,
    val bearingDeg: Double,
)
