/*
 * Lists the five entity kinds as a serializable enum.
 */
package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

@Serializable
enum class CloudSyncEntityType {
    PLACE,
    ROUTE,
    ROUTE_REVISION,
    LIBRARY_ITEM,
    DEVICE_STATE,
}
