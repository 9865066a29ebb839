/*
 * Serializable billing-run state: id, meter cap, and progress starting at zero.
 */
package dev.brinotec.kestrel.core.billing

import kotlinx.serialization.Serializable

@Serializable
internal data class PendingBillingRun(
    val runId: String,
    val maxMeters: Int,
    val progressMeters: Int = 0,
)
