/*
 * Serializable record naming a deleted entity by id and type; deletedAt may be omitted and
 * defaults to null.
 */
package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudDeletionPayload(
    val deletedAt: String? = null,
    val entityId: String,
    val entityType: CloudSyncEntityType,
)
