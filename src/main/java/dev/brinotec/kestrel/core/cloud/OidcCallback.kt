package dev.brinotec.kestrel.core.cloud

/**
 * What the browser sent back to the OIDC redirect URI.
 */
sealed interface OidcCallback {
    data class Success(val code: String, val state: String) : OidcCallback
    data class Error(val message: String) : OidcCallback
}
