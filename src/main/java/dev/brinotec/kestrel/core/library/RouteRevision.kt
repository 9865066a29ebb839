package dev.brinotec.kestrel.core.library

/** One version of a route's points. */
data class RouteRevision(
    val id: String,
    val remoteId: String? = null,
    val routeId: String,
    val revisionNumber: Int,
    val createdAt: Long,
)
