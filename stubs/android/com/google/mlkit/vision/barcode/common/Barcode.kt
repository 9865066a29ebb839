package com.google.mlkit.vision.barcode.common

/** Stand-in for ML Kit's Barcode: only the decoded text. */
class Barcode internal constructor(val rawValue: String?)
