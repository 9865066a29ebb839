package dev.brinotec.kestrel.core.location

/** Latest output state of the mock providers. */
data class MockProviderHealth(
    val status: MockProviderStatus = MockProviderStatus.Stopped,
    val failedProviders: Set<String> = emptySet(),
)
