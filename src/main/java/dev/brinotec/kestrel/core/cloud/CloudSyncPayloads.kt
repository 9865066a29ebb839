package dev.brinotec.kestrel.core.cloud

import dev.brinotec.kestrel.core.library.Place
import kotlinx.serialization.Serializable

/** A place as the cloud keeps it; [version] grows with every change there. */
@Serializable
data class CloudPlacePayload(
    val id: String,
    val name: String,
    val lat: Double,
    val lng: Double,
    val description: String? = null,
    val version: Long,
)

/** A route as the cloud keeps it. */
@Serializable
data class CloudRoutePayload(
    val id: String,
    val name: String,
    val mode: CloudRouteMode,
)

/** A favorite in the cloud: a place's or a route's entry, with the version an upload names as its base. */
@Serializable
data class CloudLibraryItemPayload(
    val id: String,
    val kind: CloudLibraryItemKind,
    val placeId: String? = null,
    val version: Long,
)

/** What changed in the cloud since a cursor, with the cursor to ask from next time. */
@Serializable
data class CloudChangesResponse(
    val places: List<CloudPlacePayload> = emptyList(),
    val libraryItems: List<CloudLibraryItemPayload> = emptyList(),
    val deletions: List<CloudDeletionPayload> = emptyList(),
    val syncCursor: String,
    val serverTime: String,
)

/** The queued place changes, oldest first; each carries the [Place] it was queued with. */
@Serializable
data class CloudSyncUploadRequest(val changes: List<Change>) {
    @Serializable
    data class Change(val clientMutationId: String, val type: String, val baseVersion: Long?, val place: Place)
}

/** The cloud's answer per change: taken, refused because its copy moved on, or failed. */
@Serializable
data class CloudSyncUploadResponse(
    val uploaded: List<Uploaded> = emptyList(),
    val conflicts: List<Conflict> = emptyList(),
    val failed: List<Failed> = emptyList(),
) {
    /** A created place comes back with its cloud place and item; a deletion with neither. */
    @Serializable
    data class Uploaded(
        val clientMutationId: String,
        val place: CloudPlacePayload? = null,
        val libraryItem: CloudLibraryItemPayload? = null,
    )

    @Serializable
    data class Conflict(val clientMutationId: String, val remoteVersion: Long, val place: CloudPlacePayload)

    @Serializable
    data class Failed(val clientMutationId: String, val message: String)
}

/** A place change the cloud refused: what this device had and what the cloud has now. */
data class CloudPlaceConflict(
    val id: String,
    val local: Place,
    val cloud: CloudPlacePayload,
    val baseVersion: Long?,
    val remoteVersion: Long,
)
