/*
 * Serializable start and expiry of one monthly period, both kept as unparsed strings.
 */
package dev.brinotec.kestrel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class MonthlyPeriod(
    val startsAt: String,
    val expiresAt: String,
)
