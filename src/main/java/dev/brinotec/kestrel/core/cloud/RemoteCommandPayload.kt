package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * A command queued for this device. [type] tells how [payload] reads: SET_POINT as
 * [RemoteSetPointPayload], START_ROUTE as [RemoteStartRoutePayload]; any other type fails.
 */
@Serializable
data class RemoteCommandPayload(
    val id: String,
    val type: String,
    val payload: JsonElement = JsonNull,
)
