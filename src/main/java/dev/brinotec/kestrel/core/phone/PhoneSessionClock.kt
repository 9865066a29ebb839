/*
 * Compares an ISO-8601 expiry instant with a supplied wall-clock time.
 */
package dev.brinotec.kestrel.core.phone

import java.time.Instant

/** Wall-clock helper for phone session expiry. */
object PhoneSessionClock {
    fun looksExpiredOnThisDevice(expiresAt: String?, wallNow: Instant): Boolean {
        // A null or unparsable expiry counts as not expired.
        val ts = runCatching { Instant.parse(expiresAt) }.getOrNull() ?: return false
        // An expiry equal to now counts as expired.
        return !ts.isAfter(wallNow)
    }
}
