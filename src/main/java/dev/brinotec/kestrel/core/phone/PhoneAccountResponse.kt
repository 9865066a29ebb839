/*
 * Serializable response nesting a PhoneAccount beside an expiresAt value kept as a plain String.
 */
package dev.brinotec.kestrel.core.phone

import kotlinx.serialization.Serializable

@Serializable
data class PhoneAccountResponse(val account: PhoneAccount, val expiresAt: String)
