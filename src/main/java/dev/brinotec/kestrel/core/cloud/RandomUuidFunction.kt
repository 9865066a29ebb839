/*
 * Exposes randomUuid as a shared no-argument function object through delegation.
 */
package dev.brinotec.kestrel.core.cloud

internal object RandomUuidFunction : () -> String by ::randomUuid
