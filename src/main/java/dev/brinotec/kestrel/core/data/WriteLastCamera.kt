/*
 * Writes a camera snapshot's latitude, longitude and zoom into preferences that are being edited.
 */
package dev.brinotec.kestrel.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeLastCamera(snap: CameraSnapshot) {
    this[Keys.LAST_CAM_LAT] = snap.lat
    this[Keys.LAST_CAM_LNG] = snap.lng
    this[Keys.LAST_CAM_ZOOM] = snap.zoom
}
