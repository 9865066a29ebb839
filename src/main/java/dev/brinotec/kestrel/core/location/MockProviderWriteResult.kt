/*
 * Records which providers accepted or rejected one write round; toHealth reports Degraded when any
 * were rejected, otherwise Healthy.
 */
package dev.brinotec.kestrel.core.location

data class MockProviderWriteResult(
    val writtenProviders: Set<String>,
    val failedProviders: Set<String>,
) {
    fun toHealth(): MockProviderHealth = MockProviderHealth(
        if (failedProviders.isEmpty()) MockProviderStatus.Healthy else MockProviderStatus.Degraded,
        failedProviders,
    )
}
