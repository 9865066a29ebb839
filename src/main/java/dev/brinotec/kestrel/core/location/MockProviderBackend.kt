/*
 * Contract the output layer drives: start, write fixes, stop, and report providers still awaiting
 * removal.
 */
package dev.brinotec.kestrel.core.location

/** Abstract output provider for mock locations. */
interface MockProviderBackend {
    fun start()
    fun stop()
    fun setLocation(point: LatLng, speed: Float, bearing: Float, accuracy: Float = GPS_FIX_ACCURACY_METERS): MockProviderWriteResult
    fun getPendingCleanupProviders(): Set<String>
}
