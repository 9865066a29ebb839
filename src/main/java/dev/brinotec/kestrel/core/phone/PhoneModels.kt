/*
 * Normalizes China (+86) phone numbers to one canonical form and checks six-digit SMS codes.
 */
package dev.brinotec.kestrel.core.phone

fun normalizePhoneNumber(input: String): String? {
    val cleaned = input.replace(Regex("[\\s()\\-]"), "")
    val digits = when {
        cleaned.startsWith("+86") -> cleaned.removePrefix("+86")
        cleaned.startsWith("86") -> cleaned.removePrefix("86")
        else -> cleaned
    }
    // Example: "(138) 0013 8000" becomes "+8613800138000"; anything else gives null.
    return if (Regex("1[3-9][0-9]{9}").matches(digits)) "+86$digits" else null
}

fun isValidSmsCode(input: String): Boolean =
    input.length == 6 && input.all { it in '0'..'9' }
