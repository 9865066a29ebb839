package dev.brinotec.kestrel.core.location

/** Thrown when Android does not allow mock location providers. */
class MockNotAllowedException(message: String, cause: Throwable? = null) : SecurityException(message, cause)
