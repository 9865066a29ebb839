/*
 * Converts fen prices to yuan, total or per kilometer, returning null when not purchasable or any
 * price or distance is non-positive.
 */
package dev.brinotec.kestrel.core.billing

object BillingPricing {
    fun yuan(priceFen: Int?, purchasable: Boolean): Double? =
        if (!purchasable) null else priceFen?.takeIf { it > 0 }?.let { it / 100.0 }

    fun yuanPerKilometer(priceFen: Int?, meters: Int, purchasable: Boolean): Double? =
        if (!purchasable || priceFen == null || priceFen <= 0 || meters <= 0) null
        else priceFen.toDouble() * 1000.0 / meters / 100.0
}
