package dev.brinotec.kestrel.core.library

/** A saved route; mode is the name of its `MovementEngine.Mode`. */
data class Route(
    val id: String,
    val remoteId: String? = null,
    val name: String,
    val description: String? = null,
    val defaultSpeedKmh: Double,
    val mode: String,
    val currentRevisionId: String,
    val createdAt: Long,
    val updatedAt: Long,
)
