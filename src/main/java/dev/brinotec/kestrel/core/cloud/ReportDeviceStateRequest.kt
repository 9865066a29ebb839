package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

/**
 * 设备上报状态请求。
 */
@Serializable
data class ReportDeviceStateRequest(
    val clientDeviceId: String,
    val playbackState: RemotePlaybackState,
)
