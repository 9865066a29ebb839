/*
 * Provides the app's preferences DataStore and decoders that turn stored JSON strings back into
 * settings objects. Each decoder swallows any parse exception and falls back to a freshly
 * constructed default instance, except decodeMockState, which yields null instead.
 */
package dev.brinotec.kestrel.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.serialization.json.Json

/**
 * The preferencesDataStore delegate keeps a single store for this file name, so every Context
 * receiver shares the same preferences.
 */
internal val Context.prefStore: DataStore<Preferences> by preferencesDataStore(name = "kestrel_prefs")

internal fun decodeFavoritesSortMode(raw: String?, json: Json): FavoritesSortMode =
    raw?.let { runCatching { json.decodeFromString<FavoritesSortMode>(it) }.getOrNull() }
        ?: FavoritesSortMode()

/**
 * Null covers both a missing key and corrupt JSON, so callers cannot tell them apart.
 */
internal fun decodeMockState(raw: String?, json: Json): MockState? =
    raw?.let { runCatching { json.decodeFromString<MockState>(it) }.getOrNull() }

internal fun decodeStartupPreference(raw: String?, json: Json): StartupPreference =
    raw?.let { runCatching { json.decodeFromString<StartupPreference>(it) }.getOrNull() }
        ?: StartupPreference()

internal fun decodeRandomRoutePreference(raw: String?, json: Json): RandomRoutePreference =
    raw?.let { runCatching { json.decodeFromString<RandomRoutePreference>(it) }.getOrNull() }
        ?: RandomRoutePreference()

internal fun decodeMockPlaybackSettings(raw: String?, json: Json): MockPlaybackSettings =
    raw?.let {
        // normalized() runs inside runCatching, so an exception thrown while normalizing also
        // falls back to default settings.
        runCatching { json.decodeFromString<MockPlaybackSettings>(it).normalized() }.getOrNull()
    } ?: MockPlaybackSettings()

internal fun decodeCloudSettings(raw: String?, json: Json): CloudSettings =
    raw?.let { runCatching { json.decodeFromString<CloudSettings>(it) }.getOrNull() }
        ?: CloudSettings()

internal fun decodeRemoteControlSettings(raw: String?, json: Json): RemoteControlSettings =
    raw?.let { runCatching { json.decodeFromString<RemoteControlSettings>(it) }.getOrNull() }
        ?: RemoteControlSettings()
