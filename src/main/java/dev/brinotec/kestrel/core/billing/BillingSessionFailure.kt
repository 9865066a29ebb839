/*
 * Only the exact invalid_token error code means the session should be cleared; null or any other
 * code gives false.
 */
package dev.brinotec.kestrel.core.billing

object BillingSessionFailure {
    const val INVALID_TOKEN = "invalid_token"

    fun shouldClearSession(errorCode: String?): Boolean = errorCode == INVALID_TOKEN
}
