package dev.brinotec.kestrel.core.location

/** Outcome reported after an intent-driven service operation. */
data class LocationOperationResult(
    val requestId: String,
    val action: LocationOperationAction,
    val succeeded: Boolean,
    val message: String,
)
