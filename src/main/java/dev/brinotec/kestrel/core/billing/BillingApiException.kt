/*
 * An IOException that also carries a numeric status and an error code, which may be null.
 */
package dev.brinotec.kestrel.core.billing

import java.io.IOException

class BillingApiException(
    val status: Int,
    val errorCode: String?,
    message: String,
) : IOException(message)
