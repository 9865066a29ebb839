package dev.brinotec.kestrel.core.location

/** Android rejected every provider in one write round. */
class MockProviderWriteException(
    val failedProviders: Set<String>,
    cause: Exception,
) : IllegalStateException("Android rejected all mock location updates.", cause)
