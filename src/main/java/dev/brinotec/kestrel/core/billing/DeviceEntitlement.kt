/*
 * Serializable billing snapshot for one device; timestamps stay strings, and missing optional
 * fields decode as null or an empty list.
 */
package dev.brinotec.kestrel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class DeviceEntitlement(
    val deviceId: String,
    val remainingMeters: Long,
    val monthlyActive: Boolean,
    val monthlyExpiresAt: String? = null,
    val monthlyPeriods: List<MonthlyPeriod> = emptyList(),
    val serverTime: String,
    val activeRun: BillingRunReservation? = null,
)
