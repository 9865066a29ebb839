/*
 * Serializable value holding an account id and a maskedPhone string, compared by both fields.
 */
package dev.brinotec.kestrel.core.phone

import kotlinx.serialization.Serializable

@Serializable
data class PhoneAccount(val id: String, val maskedPhone: String)
