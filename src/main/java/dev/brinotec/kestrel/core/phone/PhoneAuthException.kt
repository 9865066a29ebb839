/*
 * Signals a failure as an IOException that carries a numeric status, an optional error code and an
 * optional retry delay in seconds.
 */
package dev.brinotec.kestrel.core.phone

import java.io.IOException

class PhoneAuthException(
    val status: Int,
    val errorCode: String?,
    val retryAfterSeconds: Int?,
    message: String,
) : IOException(message)
