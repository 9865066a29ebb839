/*
 * Wraps a backend with a started flag and reports each outcome through callbacks. start must
 * succeed before write; a failed start reports Failed, or CleanupFailed when the backend names
 * pending providers. write reports the result's health and then the point; any error reports
 * Failed and is rethrown. stop clears the flag even on failure and returns the error rather than
 * throwing.
 */
package dev.brinotec.kestrel.core.location

internal const val GPS_FIX_ACCURACY_METERS = 1f

/** Lifecycle and write authority for all mock providers. */
class MockProviderOutput(
    private val provider: MockProviderBackend,
    private val onHealthChanged: (MockProviderHealth) -> Unit,
    private val onPointWritten: (LatLng) -> Unit,
) {
    var started = false
        private set

    fun start() {
        if (started) return
        try {
            provider.start()
            started = true
        } catch (error: Exception) {
            val failed = provider.getPendingCleanupProviders()
            onHealthChanged(MockProviderHealth(
                status = if (failed.isEmpty()) MockProviderStatus.Failed else MockProviderStatus.CleanupFailed,
                failedProviders = failed,
            ))
            throw error
        }
    }

    fun write(point: LatLng, speed: Float = 0f, bearing: Float = 0f) {
        try {
            // Checked inside the try so an early write also reports Failed health before
            // rethrowing.
            if (!started) throw MockProviderNotStartedException()
            val result = provider.setLocation(point, speed, bearing)
            onHealthChanged(result.toHealth())
            onPointWritten(point)
        } catch (error: Exception) {
            // Only MockProviderWriteException carries provider names; other errors report none.
            val failed = (error as? MockProviderWriteException)?.failedProviders ?: emptySet()
            onHealthChanged(MockProviderHealth(MockProviderStatus.Failed, failed))
            throw error
        }
    }

    fun stop(): Result<Unit> = runCatching { provider.stop() }.also { result ->
        started = false
        onHealthChanged(
            if (result.isSuccess) MockProviderHealth()
            else MockProviderHealth(MockProviderStatus.CleanupFailed, provider.getPendingCleanupProviders()),
        )
    }
}
