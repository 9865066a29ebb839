/*
 * Keeps the app's settings and saved state in one Preferences DataStore: the camera as three
 * double keys, every other value as a JSON string under its own key. Each read is a Flow over
 * store.data, and each call of a getter builds a fresh Flow. The camera and map links fall back to
 * defaults when a value is missing, and map links also when it is unreadable. JSON writes go
 * through write, which encodes inside the edit block over the JSON stored at that moment, using
 * encodePreservingUnknown and mergeOver, so that object fields this build does not declare survive
 * a save.
 */
package dev.brinotec.kestrel.core.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The preference keys; each JSON value is stored under one string key. */
internal object Keys {
    /**
     * The camera is split over three double keys rather than one JSON value, so toCamera fills in
     * each missing coordinate or zoom from DEFAULT_CAMERA on its own.
     */
    val LAST_CAM_LAT = doublePreferencesKey("last_cam_lat")
    val LAST_CAM_LNG = doublePreferencesKey("last_cam_lng")
    val LAST_CAM_ZOOM = doublePreferencesKey("last_cam_zoom")
    val MOCK_STATE = stringPreferencesKey("mock_state")
    val RANDOM_ROUTE_PREF = stringPreferencesKey("random_route_pref")
    val MOCK_PLAYBACK_SETTINGS = stringPreferencesKey("mock_playback_settings")
    val STARTUP_PREF = stringPreferencesKey("startup_pref")
    val FAVORITES_SORT = stringPreferencesKey("favorites_sort")
    val CLOUD_SETTINGS = stringPreferencesKey("cloud_settings")
    val REMOTE_CONTROL = stringPreferencesKey("remote_control")
    val MAP_LINKS = stringPreferencesKey("map_links")
}

/**
 * Encodes [value] over the [stored] JSON: fields this build doesn't know are kept, known ones
 * are replaced. Unreadable stored JSON is dropped.
 */
internal fun <T> encodePreservingUnknown(json: Json, serializer: KSerializer<T>, value: T, stored: String?): String {
    val encoded = json.encodeToJsonElement(serializer, value)
    // A null or unparseable stored string gives null here, and mergeOver then returns the new
    // encoding as it is; a parse error never reaches the caller.
    val old = stored?.let { runCatching { json.parseToJsonElement(it) }.getOrNull() }
    return json.encodeToString(JsonElement.serializer(), mergeOver(old, encoded))
}

/**
 * Merges recursively only when both sides are JSON objects; arrays, primitives and nulls from the
 * new value replace the old one whole. Example: old {"a":1,"b":{"x":1,"y":2}} with new
 * {"b":{"x":3}} gives {"a":1,"b":{"x":3,"y":2}}.
 */
private fun mergeOver(old: JsonElement?, new: JsonElement): JsonElement =
    if (old is JsonObject && new is JsonObject) {
        // Map plus keeps old's entries and lets each key of new override its old entry, so keys
        // present only in old are kept.
        JsonObject(old + new.mapValues { (key, value) -> mergeOver(old[key], value) })
    } else {
        new
    }

/** The app's settings and saved state, over the one [prefStore] DataStore. */
class KestrelPrefs(context: Context) {
    private val store = context.applicationContext.prefStore
    /**
     * ignoreUnknownKeys lets values carrying extra fields still decode. encodeDefaults writes
     * every declared field, even one at its default, so each save overwrites that field in the
     * merged JSON.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** The saved camera, or the default view when none is saved. */
    internal fun toCamera(preferences: Preferences): CameraSnapshot = CameraSnapshot(
        lat = preferences[Keys.LAST_CAM_LAT] ?: DEFAULT_CAMERA.lat,
        lng = preferences[Keys.LAST_CAM_LNG] ?: DEFAULT_CAMERA.lng,
        zoom = preferences[Keys.LAST_CAM_ZOOM] ?: DEFAULT_CAMERA.zoom,
    )

    /**
     * Reads the camera values from the shared DataStore, with this instance passed along so the
     * flow can build snapshots.
     */
    val lastCamera: Flow<CameraSnapshot> get() = CameraSnapshotFlow(store.data, this)

    suspend fun setLastCamera(snapshot: CameraSnapshot) {
        store.edit { it.writeLastCamera(snapshot) }
    }

    val mockState: Flow<MockState?> get() = store.data.map { decodeMockState(it[Keys.MOCK_STATE], json) }

    suspend fun setMockState(state: MockState?) {
        store.edit { writeMockState(it, state) }
    }

    val mockPlaybackSettings: Flow<MockPlaybackSettings>
        get() = flow { MockPlaybackKeyFlow(store.data).collect(MockPlaybackDecodeCollector(this, this@KestrelPrefs)) }

    /**
     * Stores the result of normalized(), not the argument as given.
     */
    suspend fun setMockPlaybackSettings(settings: MockPlaybackSettings) =
        write(Keys.MOCK_PLAYBACK_SETTINGS, MockPlaybackSettings.serializer(), settings.normalized())

    val randomRoutePreference: Flow<RandomRoutePreference>
        get() = RandomRoutePreferenceFlow(RandomRouteJsonFlow(store.data), this)

    suspend fun setLastRandomRouteSettings(count: Int, meters: Double) =
        write(Keys.RANDOM_ROUTE_PREF, RandomRoutePreference.serializer(), RandomRoutePreference(count, meters))

    val startupPreference: Flow<StartupPreference>
        get() = store.data.map { decodeStartupPreference(it[Keys.STARTUP_PREF], json) }

    suspend fun setStartupPreference(preference: StartupPreference) =
        write(Keys.STARTUP_PREF, StartupPreference.serializer(), preference)

    val favoritesSortMode: Flow<FavoritesSortMode>
        get() = store.data.map { decodeFavoritesSortMode(it[Keys.FAVORITES_SORT], json) }

    suspend fun setFavoritesSortMode(mode: FavoritesSortMode) =
        write(Keys.FAVORITES_SORT, FavoritesSortMode.serializer(), mode)

    val cloudSettings: Flow<CloudSettings>
        get() = store.data.map { decodeCloudSettings(it[Keys.CLOUD_SETTINGS], json) }

    /**
     * Takes the current value once, the first emission of cloudSettings.
     */
    suspend fun cloudSettingsValue(): CloudSettings = cloudSettings.first()

    /**
     * Changes only apiBaseUrl. The other fields are copied from the value read just before the
     * write.
     */
    suspend fun setCloudApiBaseUrl(url: String) =
        write(Keys.CLOUD_SETTINGS, CloudSettings.serializer(), cloudSettingsValue().copy(apiBaseUrl = url))

    val remoteControlSettings: Flow<RemoteControlSettings>
        get() = store.data.map { decodeRemoteControlSettings(it[Keys.REMOTE_CONTROL], json) }

    suspend fun remoteControlSettingsValue(): RemoteControlSettings = remoteControlSettings.first()

    suspend fun setRemoteControlSettings(settings: RemoteControlSettings) =
        write(Keys.REMOTE_CONTROL, RemoteControlSettings.serializer(), settings)

    /**
     * A missing key or JSON that fails to decode both yield a default MapLinkSettings.
     */
    val mapLinks: Flow<MapLinkSettings>
        get() = store.data.map { raw ->
            raw[Keys.MAP_LINKS]?.let { runCatching { json.decodeFromString<MapLinkSettings>(it) }.getOrNull() }
                ?: MapLinkSettings()
        }

    suspend fun setMapLinks(links: MapLinkSettings) = write(Keys.MAP_LINKS, MapLinkSettings.serializer(), links)

    /**
     * The old value is read from the same edit transaction that writes the new one, so the merge
     * starts from the JSON stored at that moment.
     */
    private suspend fun <T> write(key: Preferences.Key<String>, serializer: KSerializer<T>, value: T) {
        store.edit { it[key] = encodePreservingUnknown(json, serializer, value, it[key]) }
    }

    private companion object {
        /**
         * Used field by field by toCamera when no camera has been saved.
         */
        val DEFAULT_CAMERA = CameraSnapshot(lat = 39.9087, lng = 116.3975, zoom = 15.0)
    }
}
