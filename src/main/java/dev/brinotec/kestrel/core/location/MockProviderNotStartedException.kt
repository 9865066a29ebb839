package dev.brinotec.kestrel.core.location

/** Thrown when location writes are attempted before the providers are started. */
class MockProviderNotStartedException : IllegalStateException("Mock location providers are not started.")
