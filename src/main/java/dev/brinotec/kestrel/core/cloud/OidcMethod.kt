package dev.brinotec.kestrel.core.cloud

/**
 * How the user signs in at the identity provider in the browser; named in the sign-in message.
 */
enum class OidcMethod(val displayName: String) {
    Passkey("Passkey"),
    SecurityKey("Security key"),
}
