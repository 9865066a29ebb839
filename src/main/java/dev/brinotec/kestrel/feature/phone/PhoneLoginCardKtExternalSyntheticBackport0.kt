package dev.brinotec.kestrel.feature.phone

/**
 * Declares an internal singleton object with no members or state.
 */
internal object PhoneLoginCardKtExternalSyntheticBackport0
