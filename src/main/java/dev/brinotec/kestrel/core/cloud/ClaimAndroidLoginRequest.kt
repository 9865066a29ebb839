/*
 * Serializable payload with device name, QR secret, verifier challenge and optional app version.
 */
package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

/**
 * Only appVersion has a default (null), so callers may omit it.
 */
@Serializable
data class ClaimAndroidLoginRequest(
  val appVersion: String? = null,
  val deviceName: String,
  val qrSecret: String,
  val verifierChallenge: String,
)
