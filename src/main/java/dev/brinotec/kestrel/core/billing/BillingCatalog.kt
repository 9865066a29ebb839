/*
 * A serializable catalog holding the currency, an online-payment switch, a payment message and the
 * products.
 */
package dev.brinotec.kestrel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class BillingCatalog(
    val currency: String,
    val onlinePaymentEnabled: Boolean,
    val paymentMessage: String,
    val products: List<BillingProduct>,
)
