package dev.brinotec.kestrel.core.library

import kotlinx.serialization.Serializable

/** A saved point; also the payload of its queued cloud uploads. */
@Serializable
data class Place(
    val id: String,
    val remoteId: String? = null,
    val name: String,
    val lat: Double,
    val lng: Double,
    val description: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
)
