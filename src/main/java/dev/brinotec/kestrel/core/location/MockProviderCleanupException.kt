package dev.brinotec.kestrel.core.location

/** Thrown when one or more providers could not be removed from Android. */
class MockProviderCleanupException(
    val failedProviders: Set<String>,
    cause: Exception,
) : IllegalStateException("Some mock location providers could not be removed.", cause)
