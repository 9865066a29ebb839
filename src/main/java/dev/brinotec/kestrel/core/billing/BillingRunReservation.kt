/*
 * Serializable record pairing a run id with its maximum and consumed meter counts.
 */
package dev.brinotec.kestrel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class BillingRunReservation(
    val runId: String,
    val maxMeters: Int,
    val consumedMeters: Int,
)
