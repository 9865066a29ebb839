package dev.brinotec.kestrel.feature.map

/**
 * Tracks one pending location request and whether the draft is cleared once it succeeds.
 */
internal data class PendingLocationOperation(
    val requestId: String,
    val clearDraftOnSuccess: Boolean,
)
