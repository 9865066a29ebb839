/*
 * Health states that a mock provider session can report.
 */
package dev.brinotec.kestrel.core.location

enum class MockProviderStatus {
    Stopped,
    Healthy,
    Degraded,
    Failed,
    CleanupFailed,
}
