package dev.brinotec.kestrel.core.cloud

import dev.brinotec.kestrel.core.data.KestrelPrefs

/**
 * A bound reference to `KestrelPrefs.setCloudApiBaseUrl`, used as the
 * `suspend (String) -> Unit` callback of the Android QR coordinator.
 */
internal class AndroidQrSetCloudApiBaseUrl(private val receiver: KestrelPrefs) : suspend (String) -> Unit {
  /**
   * Suspends through the prefs write; its exceptions propagate to the coordinator.
   */
  override suspend fun invoke(apiBaseUrl: String) {
    receiver.setCloudApiBaseUrl(apiBaseUrl)
  }
}
