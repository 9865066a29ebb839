/*
 * Holds the developer-options flag and app label that MockLocationGuide takes.
 */
package dev.brinotec.kestrel.core.setup

data class MockLocationPrompt(
    val developerOptionsEnabled: Boolean,
    val appLabel: String,
)
