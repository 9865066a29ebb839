/*
 * Persists state by taking a snapshot and writing it inside one mutex, so concurrent persist calls
 * never interleave and each write uses a snapshot taken after the previous write finished.
 */
package dev.brinotec.kestrel.core.location

import dev.brinotec.kestrel.core.data.MockState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Serializes snapshot capture and writes. */
class MockStateWriter(
    private val snapshot: () -> MockState,
    private val write: suspend (MockState) -> Unit,
) {
    private val mutex = Mutex()

    suspend fun persist() {
        mutex.withLock {
            write(snapshot())
        }
    }
}
