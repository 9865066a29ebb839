package dev.brinotec.kestrel.ui.components

import kotlinx.coroutines.CancellationException

/** How a write to local storage ended. */
sealed interface PersistedActionResult {
    data object Success : PersistedActionResult

    data class Failure(val message: String) : PersistedActionResult
}

/**
 * Runs a write to local storage; a failure becomes [PersistedActionResult.Failure] with the given
 * message for the user. Cancellation is rethrown.
 */
suspend fun runPersistedAction(
    failureMessage: String,
    action: suspend () -> Unit,
): PersistedActionResult =
    try {
        action()
        PersistedActionResult.Success
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        PersistedActionResult.Failure(failureMessage)
    }
