/*
 * Holds the change-type strings for place creation and deletion, with no logic.
 */
package dev.brinotec.kestrel.core.library

internal object CloudPlaceUploadChangeTypes {
    const val CREATE = "PLACE_CREATE"
    const val DELETE = "PLACE_DELETE"
}
