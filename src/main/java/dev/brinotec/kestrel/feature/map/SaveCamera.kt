/*
 * Forwards a camera snapshot to KestrelPrefs as the last camera, without handling errors itself.
 */
package dev.brinotec.kestrel.feature.map

import dev.brinotec.kestrel.core.data.CameraSnapshot
import dev.brinotec.kestrel.core.data.KestrelPrefs

/** 保存最后一次的相机位置。 */
internal suspend fun saveLastCamera(prefs: KestrelPrefs, snapshot: CameraSnapshot) {
    prefs.setLastCamera(snapshot)
}
