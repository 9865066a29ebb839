package dev.brinotec.kestrel.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun KestrelPrefs.writeMockState(
    preferences: MutablePreferences,
    state: MockState?,
) {
    // Null removes the stored key rather than encoding a null, so later reads find no value.
    if (state == null) {
        preferences.remove(Keys.MOCK_STATE)
    } else {
        // Encodes over the stored value so that fields this build doesn't know are kept.
        preferences[Keys.MOCK_STATE] = encodePreservingUnknown(
            json,
            MockState.serializer(),
            state,
            preferences[Keys.MOCK_STATE],
        )
    }
}
