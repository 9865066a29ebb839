/*
 * Manages a fixed list of Android mock providers as one session. start adds and enables each
 * provider in order, and rolls everything back if any step fails. write sends one update to every
 * provider and reports partial success. stop removes the owned providers in reverse order, and
 * keeps any it could not remove so a later stop or start can retry them.
 */
package dev.brinotec.kestrel.core.location

/** Owns an all-or-nothing set of Android mock providers for one active session. */
class MockProviderSession(
    private val providers: List<String>,
    private val addProvider: (String) -> Unit,
    private val enableProvider: (String) -> Unit,
    private val removeProvider: (String) -> Unit,
) {
    var started: Boolean = false
        private set

    private val ownedProviders = linkedSetOf<String>()

    /**
     * Empty while started; otherwise lists the providers still owned after a failed removal.
     */
    val pendingCleanupProviders: Set<String>
        get() = if (started) emptySet() else ownedProviders.toSet()

    fun start() {
        if (started) return
        // Leftovers from an earlier failed stop are removed first; if that throws, start
        // propagates the cleanup exception and stays unstarted.
        if (ownedProviders.isNotEmpty()) {
            stop()
        }
        try {
            providers.forEach { provider ->
                addProvider(provider)
                // Recorded before enabling, so a provider whose enable throws is still removed by
                // the rollback.
                ownedProviders += provider
                enableProvider(provider)
            }
            started = true
        } catch (exception: Exception) {
            // A rollback failure is attached as suppressed, so callers see the original error.
            try {
                stop()
            } catch (cleanupException: MockProviderCleanupException) {
                exception.addSuppressed(cleanupException)
            }
            throw exception
        }
    }

    fun write(writeProvider: (String) -> Unit): MockProviderWriteResult {
        if (!started) throw MockProviderNotStartedException()
        val writtenProviders = linkedSetOf<String>()
        val failedProviders = linkedMapOf<String, Exception>()
        providers.forEach { provider ->
            try {
                writeProvider(provider)
                writtenProviders += provider
            } catch (exception: Exception) {
                failedProviders[provider] = exception
            }
        }
        // Throws only when every provider failed; with two providers and one failure it returns a
        // result instead.
        if (writtenProviders.isEmpty()) {
            throw MockProviderWriteException(failedProviders.keys.toSet(), failedProviders.values.first())
        }
        return MockProviderWriteResult(writtenProviders.toSet(), failedProviders.keys.toSet())
    }

    fun stop() {
        // Cleared first, so the session reads as stopped even when a removal throws.
        started = false
        val failedProviders = linkedMapOf<String, Exception>()
        ownedProviders.toList().asReversed().forEach { provider ->
            try {
                removeProvider(provider)
                // Only successful removals leave the owned set; failures stay there for a retry.
                ownedProviders -= provider
            } catch (exception: Exception) {
                failedProviders[provider] = exception
            }
        }
        if (failedProviders.isNotEmpty()) {
            throw MockProviderCleanupException(
                failedProviders.keys.toSet(),
                failedProviders.values.first(),
            )
        }
    }
}
