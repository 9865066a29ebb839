package dev.brinotec.kestrel.core.phone

/** Checks whether a sent token is non-empty and equal to the stored one. */
object PhoneSessionClearRule {
    /**
     * Null or empty tokens never match, even when both sides are empty.
     */
    fun matchesStoredToken(sentToken: String?, storedToken: String?): Boolean =
        !sentToken.isNullOrEmpty() && sentToken == storedToken
}
