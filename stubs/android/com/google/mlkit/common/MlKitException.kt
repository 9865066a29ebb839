package com.google.mlkit.common

/** Stand-in for ML Kit's exception, with the code-scanner error codes this app reads. */
class MlKitException(message: String, val errorCode: Int) : Exception(message) {
    companion object {
        const val CODE_SCANNER_UNAVAILABLE = 200
        const val CODE_SCANNER_CANCELLED = 201
    }
}
