/*
 * Holds one billing product's details as a serializable value; priceFen is optional and defaults
 * to null when omitted.
 */
package dev.brinotec.kestrel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class BillingProduct(
    val id: String,
    val name: String,
    val priceFen: Int? = null,
    val meters: Int,
    val days: Int,
    val purchasable: Boolean,
)
