package dev.brinotec.kestrel.core.map

import dev.brinotec.kestrel.core.location.LatLng
import dev.brinotec.kestrel.core.location.RunningTrack
import dev.brinotec.kestrel.core.location.haversineMeters
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import kotlin.math.cos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Online track discovery:
 * - Nominatim geocoding for a place query;
 * - OpenStreetMap API map request for nearby running track geometries.
 */
class TrackSearchRepository {

    private val lock = Mutex()
    private val cache = LinkedHashMap<String, String>()
    private var lastRequestNanos = 0L

    suspend fun search(query: String): List<SearchPlace> {
        // The length is measured after trimming. Out-of-range input throws
        // IllegalArgumentException before any request.
        require(query.trim().length in 2..100) { "请输入 2 至 100 字的学校、操场或地址" }
        val encoded = URLEncoder.encode(query.trim(), "UTF-8")
        val body = get(
            "https://nominatim.openstreetmap.org/search" +
                "?format=jsonv2&limit=6&accept-language=zh-CN&q=$encoded",
        )
        return Json.parseToJsonElement(body).jsonArray.mapNotNull { item ->
            val lat = item.jsonObject["lat"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
            val lon = item.jsonObject["lon"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
            // Results with coordinates outside valid latitude or longitude ranges are dropped, not
            // clamped.
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return@mapNotNull null
            SearchPlace(
                name = item.jsonObject["name"]?.jsonPrimitive?.contentOrNull ?: query,
                displayName = item.jsonObject["display_name"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                point = LatLng(lat, lon),
                category = item.jsonObject["category"]?.jsonPrimitive?.contentOrNull,
                type = item.jsonObject["type"]?.jsonPrimitive?.contentOrNull,
                bbox = parseBox(item.jsonObject["boundingbox"] as? JsonArray),
            )
        }
    }

    /** Search POIs restricted to a place's bounding box. */
    suspend fun searchBounded(query: String, box: PlaceBox): List<SearchPlace> {
        require(query.trim().isNotEmpty()) { "请输入要找的场地名" }
        val encoded = URLEncoder.encode(query.trim(), "UTF-8")
        // Nominatim viewbox = left(west), top(north), right(east), bottom(south).
        val viewbox = "${box.west},${box.north},${box.east},${box.south}"
        val body = get(
            "https://nominatim.openstreetmap.org/search" +
                "?format=jsonv2&limit=6&accept-language=zh-CN&bounded=1" +
                "&viewbox=$viewbox&q=$encoded",
        )
        return Json.parseToJsonElement(body).jsonArray.mapNotNull { item ->
            val lat = item.jsonObject["lat"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
            val lon = item.jsonObject["lon"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return@mapNotNull null
            SearchPlace(
                name = item.jsonObject["name"]?.jsonPrimitive?.contentOrNull ?: query,
                displayName = item.jsonObject["display_name"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                point = LatLng(lat, lon),
                category = item.jsonObject["category"]?.jsonPrimitive?.contentOrNull,
                type = item.jsonObject["type"]?.jsonPrimitive?.contentOrNull,
                bbox = parseBox(item.jsonObject["boundingbox"] as? JsonArray),
            )
        }
    }

    /**
     * Resolve free text to a runnable track: geocoded places first; failing
     * that, a bounded search inside the referenced container.
     */
    suspend fun resolve(query: String): TrackResolution {
        val places = search(query)
        if (places.isEmpty()) return resolveViaContainer(query)
        return resolvePlaces(query, places)
    }

    private suspend fun resolvePlaces(query: String, places: List<SearchPlace>): TrackResolution {
        val venue = places.firstOrNull(::isVenue)
        return venue?.let { resolveVenue(it) }
            ?: areaResolution(query, places)
    }

    private suspend fun resolveViaContainer(query: String): TrackResolution {
        // A query that can't be split ends here without any network request.
        val parts = splitVenueQuery(query) ?: return TrackResolution.Empty
        val containers = search(parts.container)
        // The first container that has a bounding box is used to limit the venue search.
        val box = containers.firstNotNullOfOrNull { it.bbox }
        val venue = if (box != null) searchBounded(parts.venue, box).firstOrNull() else null
        return when {
            venue != null -> resolveVenue(venue)
            containers.isNotEmpty() -> areaResolution(query, containers)
            else -> TrackResolution.Empty
        }
    }

    private suspend fun resolveVenue(venue: SearchPlace): TrackResolution {
        // This small box, about ±280 m north-south, only needs to find a track at the venue
        // itself.
        val tracks = tracksInBox(venue.point, latOffset = 0.0025)
        val nearest = tracks.firstOrNull()
        val distance = nearest?.let { haversineMeters(venue.point, it.center) }
        // A track counts as this venue's only if its centre lies within 220 m of the geocoded
        // point.
        return if (nearest != null && distance != null && distance <= 220) {
            TrackResolution.Resolved(
                place = venue,
                track = nearest,
                candidates = tracks,
                basis = "「${venue.name}」的跑道，一圈约 ${nearest.lengthMeters.toInt()} 米",
            )
        } else {
            TrackResolution.Located(
                place = venue,
                note = "已定位到「${venue.name}」，但地图数据里没有这个场地的闭合跑道几何，" +
                    "无法自动生成路线。可以在地图上手动选起点，或改用随机里程。",
            )
        }
    }

    private suspend fun areaResolution(query: String, places: List<SearchPlace>): TrackResolution {
        // Only the first two places are tried, since each costs a rate-limited map request.
        for (place in places.take(2)) {
            val candidates = tracks(place)
            when (val choice = chooseTrack(query, place.point, candidates)) {
                is TrackChoice.Confident -> return TrackResolution.Resolved(
                    place = place,
                    track = choice.track,
                    candidates = candidates,
                    basis = choice.basis,
                )
                is TrackChoice.NeedsChoice -> return TrackResolution.Choose(
                    place = place,
                    candidates = choice.tracks,
                    reason = choice.reason,
                )
                // If no track is found here, try the next place.
                TrackChoice.None -> Unit
            }
        }
        // With no usable track, the caller gets the geocoded places to choose from.
        return TrackResolution.Places(places)
    }

    suspend fun tracks(place: SearchPlace): List<RunningTrack> =
        tracksInBox(place.point, latOffset = 0.0108)

    private suspend fun tracksInBox(center: LatLng, latOffset: Double): List<RunningTrack> {
        // Dividing by cos(lat) keeps the box roughly square on the ground. At lat 60° the offset
        // 0.0108 becomes 0.0216. The 0.3 floor caps this widening at about 3.3× near the poles.
        val lngOffset = latOffset / cos(Math.toRadians(center.lat)).coerceAtLeast(0.3)
        val south = (center.lat - latOffset).coerceAtLeast(-90.0)
        val north = (center.lat + latOffset).coerceAtMost(90.0)
        val west = (center.lng - lngOffset).coerceAtLeast(-180.0)
        val east = (center.lng + lngOffset).coerceAtMost(180.0)
        val body = get(
            "https://api.openstreetmap.org/api/0.6/map.json?bbox=$west,$south,$east,$north",
        )
        // Results are sorted nearest first, so callers can take firstOrNull() as the closest
        // track.
        return parseRunningTracks(body).sortedBy { haversineMeters(center, it.center) }
    }

    private suspend fun get(url: String): String {
        lock.withLock {
            cache[url]?.let { return it }
            // The mutex serialises every request, so this spacing holds across concurrent callers.
            // Each call waits until at least 1.1 s has passed since the previous request started,
            // keeping traffic to these public services under one request per second. Cache hits
            // return above without waiting.
            val elapsedMillis = (System.nanoTime() - lastRequestNanos) / 1_000_000
            val waitMillis = 1_100 - elapsedMillis
            if (waitMillis > 0) delay(waitMillis)
            // The timestamp is taken before fetching, so a request that fails still counts toward
            // the spacing. A failed body is never cached.
            lastRequestNanos = System.nanoTime()
            val body = withContext(Dispatchers.IO) { fetch(url) }
            // LinkedHashMap keeps insertion order and hits don't reorder it, so this drops the
            // oldest fetched URL and keeps at most 16 entries.
            if (cache.size >= 16) cache.remove(cache.keys.first())
            cache[url] = body
            return body
        }
    }

    private fun fetch(url: String): String {
        val connection = (URI(url).toURL().openConnection() as HttpURLConnection)
        try {
            connection.connectTimeout = 12_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("User-Agent", "Kestrel-Android/0.10 (https://project.example)")
            connection.setRequestProperty("Accept-Language", "zh-CN")
            // Any status other than 200 throws, and its body is never read.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                error("地图服务暂时不可用（${connection.responseCode}），请稍后重试")
            }
            return connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The size is checked before writing, so a body over 4,000,000 bytes throws
                    // instead of growing memory.
                    if (output.size() + read > 4_000_000) error("这个区域的数据过多，请搜索更具体的操场")
                    output.write(buffer, 0, read)
                }
                // Decoding once at the end avoids splitting multi-byte UTF-8 characters across
                // buffer reads.
                output.toString(Charsets.UTF_8.name())
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun parseBox(values: JsonArray?): PlaceBox? {
        // Bounding box values arrive as strings. Any entry that fails to parse shrinks the list,
        // so the size check below rejects the whole box.
        val numbers = values?.mapNotNull { it.jsonPrimitive.contentOrNull?.toDoubleOrNull() } ?: return null
        if (numbers.size != 4) return null
        return PlaceBox(numbers[0], numbers[1], numbers[2], numbers[3])
    }

}
