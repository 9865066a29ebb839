/*
 * Turns free-text place queries into running tracks using a geocoding search service and
 * OpenStreetMap map data fetched around a point. `resolve` drives the flow: it geocodes the query
 * and prefers a sports-venue hit with a nearby track. Failing that, it tries area lookups over the
 * first places, or splits the query and searches inside a containing place's bounding box. Every
 * HTTP call goes through `get`, which holds one mutex, spaces request starts at least 1.1 s apart
 * and keeps up to 16 response bodies keyed by URL. The top-level parsers read nodes, ways and
 * relations from the map JSON, keep closed loops of 150–1000 m, and drop near-duplicate ovals.
 */
package dev.brinotec.kestrel.core.map

import dev.brinotec.kestrel.core.data.MapLinkSettings
import dev.brinotec.kestrel.core.location.LatLng
import dev.brinotec.kestrel.core.location.RunningTrack
import dev.brinotec.kestrel.core.location.haversineMeters
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import kotlin.math.abs
import kotlin.math.cos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Online track discovery:
 * - Nominatim geocoding for a place query;
 * - OpenStreetMap API map request for nearby running track geometries;
 * both at the addresses in [links] (the app passes `KestrelPrefs.mapLinks`).
 */
class TrackSearchRepository(private val links: MapLinkSettings = MapLinkSettings()) {

    /**
     * Held for the whole of each `get` call, so the cache and timestamp are touched by one
     * coroutine at a time and network requests run strictly one after another.
     */
    private val lock = Mutex()
    /**
     * Maps URL to response body. The insertion order of `LinkedHashMap` makes `keys.first()` the
     * oldest entry, which is the one evicted.
     */
    private val cache = LinkedHashMap<String, String>()
    private var lastRequestNanos = 0L

    suspend fun search(query: String): List<SearchPlace> {
        // The length is checked on trimmed text, so padding does not count. A failure throws
        // `IllegalArgumentException`, which `resolve` passes on to its caller.
        require(query.trim().length in 2..100) { "请输入 2 至 100 字的学校、操场或地址" }
        val encoded = URLEncoder.encode(query.trim(), "UTF-8")
        val body = get(
            "${links.searchBaseUrl}/search" +
                "?format=jsonv2&limit=6&accept-language=zh-CN&q=$encoded",
        )
        // Items are filtered one by one. An entry whose lat/lon is missing, unparsable or out of
        // range is skipped instead of failing the whole result. `doubleOrNull` parses the
        // primitive's content, so quoted numbers are accepted.
        return Json.parseToJsonElement(body).jsonArray.mapNotNull { item ->
            val lat = item.jsonObject["lat"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
            val lon = item.jsonObject["lon"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return@mapNotNull null
            SearchPlace(
                name = item.jsonObject["name"]?.jsonPrimitive?.contentOrNull ?: query,
                address = item.jsonObject["display_name"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                point = LatLng(lat, lon),
                category = item.jsonObject["category"]?.jsonPrimitive?.contentOrNull,
                type = item.jsonObject["type"]?.jsonPrimitive?.contentOrNull,
                bbox = parseBox(item.jsonObject["boundingbox"] as? JsonArray),
            )
        }
    }

    /** Search POIs restricted to a place's bounding box. */
    suspend fun searchBounded(query: String, box: PlaceBox): List<SearchPlace> {
        // Unlike `search`, only emptiness is rejected and there is no upper length limit.
        require(query.trim().isNotEmpty()) { "请输入要找的场地名" }
        val encoded = URLEncoder.encode(query.trim(), "UTF-8")
        // Nominatim viewbox = left(west), top(north), right(east), bottom(south).
        val viewbox = "${box.west},${box.north},${box.east},${box.south}"
        // `bounded=1` makes the service return only hits inside the viewbox rather than merely
        // favouring them.
        val body = get(
            "${links.searchBaseUrl}/search" +
                "?format=jsonv2&limit=6&accept-language=zh-CN&bounded=1" +
                "&viewbox=$viewbox&q=$encoded",
        )
        return Json.parseToJsonElement(body).jsonArray.mapNotNull { item ->
            val lat = item.jsonObject["lat"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
            val lon = item.jsonObject["lon"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return@mapNotNull null
            SearchPlace(
                name = item.jsonObject["name"]?.jsonPrimitive?.contentOrNull ?: query,
                address = item.jsonObject["display_name"]?.jsonPrimitive?.contentOrNull.orEmpty(),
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
        // An empty result here is what triggers the container fallback.
        val places = search(query)
        if (places.isEmpty()) return resolveViaContainer(query)
        return resolvePlaces(query, places)
    }

    private suspend fun resolvePlaces(query: String, places: List<SearchPlace>): TrackResolution {
        // Only the first venue-like place is tried. `resolveVenue` always returns a value, so
        // `areaResolution` runs only when no venue is present.
        val venue = places.firstOrNull(SearchPlace::isVenue)
        return venue?.let { resolveVenue(it) }
            ?: areaResolution(query, places)
    }

    private suspend fun resolveViaContainer(query: String): TrackResolution {
        // A query that cannot be split into container and venue parts ends the search with no
        // result.
        val parts = splitVenueQuery(query) ?: return TrackResolution.Empty
        val containers = search(parts.container)
        // Uses the first container hit that has a parseable bounding box. Without one, no bounded
        // search is made.
        val box = containers.firstNotNullOfOrNull { it.bbox }
        // Only the top bounded hit is used as the venue.
        val venue = if (box != null) searchBounded(parts.venue, box).firstOrNull() else null
        return when {
            venue != null -> resolveVenue(venue)
            containers.isNotEmpty() -> areaResolution(query, containers)
            else -> TrackResolution.Empty
        }
    }

    private suspend fun resolveVenue(venue: SearchPlace): TrackResolution {
        // The small box is ±0.0025° of latitude, roughly ±280 m, so only tracks at the venue
        // itself are fetched.
        val tracks = tracksInBox(venue.point, latOffset = VENUE_BOX_DEGREES)
        val nearest = tracks.firstOrNull()
        val distance = nearest?.let { haversineMeters(venue.point, it.center) }
        // `tracksInBox` sorts by distance, so `firstOrNull` is the nearest track. It counts only
        // when its centre lies within 220 m of the venue point.
        return if (nearest != null && distance != null && distance <= VENUE_TRACK_RADIUS_METERS) {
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
        // Each place costs one rate-limited map request, so at most two are tried in list order.
        for (place in places.take(MAX_AREA_LOOKUPS)) {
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
                    tracks = choice.tracks,
                    reason = choice.reason,
                )
                // No usable track near this place, so the loop moves on to the next one.
                TrackChoice.None -> Unit
            }
        }
        // Returns every place, not just the ones tried, so the user can pick a place.
        return TrackResolution.Places(places)
    }

    /**
     * The wider campus box is ±0.0108° of latitude, roughly ±1.2 km.
     */
    suspend fun tracks(place: SearchPlace): List<RunningTrack> =
        tracksInBox(place.point, latOffset = CAMPUS_BOX_DEGREES)

    private suspend fun tracksInBox(center: LatLng, latOffset: Double): List<RunningTrack> {
        // A degree of longitude shrinks with cos(latitude). Example: at 60° the cosine is 0.5, so
        // 0.0108 becomes 0.0216. The 0.3 floor caps the widening at about 3.3× near the poles.
        val lngOffset = latOffset / cos(Math.toRadians(center.lat)).coerceAtLeast(0.3)
        // Edges are clamped to valid coordinate ranges and do not wrap across the antimeridian.
        val south = (center.lat - latOffset).coerceAtLeast(-90.0)
        val north = (center.lat + latOffset).coerceAtMost(90.0)
        val west = (center.lng - lngOffset).coerceAtLeast(-180.0)
        val east = (center.lng + lngOffset).coerceAtMost(180.0)
        // The OSM API expects the bbox as west,south,east,north.
        val body = get(
            "${links.mapDataBaseUrl}/api/0.6/map.json?bbox=$west,$south,$east,$north",
        )
        // Nearest first, measured from the track centre to the query point.
        return parseRunningTracks(body).sortedBy { haversineMeters(center, it.center) }
    }

    private suspend fun get(url: String): String {
        lock.withLock {
            // A cache hit returns at once, without waiting or updating the request timestamp.
            cache[url]?.let { return it }
            // Enforces at least 1100 ms between request starts. Example: if the last request began
            // 300 ms ago, this waits 800 ms.
            val elapsedMillis = (System.nanoTime() - lastRequestNanos) / 1_000_000
            val waitMillis = 1_100 - elapsedMillis
            if (waitMillis > 0) delay(waitMillis)
            // Stamped before fetching, so the spacing is measured from request start rather than
            // completion.
            lastRequestNanos = System.nanoTime()
            // The blocking I/O runs on the IO dispatcher while the lock stays held, so concurrent
            // callers wait, even for cached URLs.
            val body = withContext(Dispatchers.IO) { fetch(url) }
            // Evicts the oldest entry once 16 are stored. A failed fetch throws before this point,
            // so errors are never cached.
            if (cache.size >= 16) cache.remove(cache.keys.first())
            cache[url] = body
            return body
        }
    }

    private fun fetch(url: String): String {
        val connection = (URI(url).toURL().openConnection() as HttpURLConnection)
        try {
            // Milliseconds: 12 s to connect and 20 s between reads.
            connection.connectTimeout = 12_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("User-Agent", "Kestrel-Android/0.10 (https://project.example)")
            connection.setRequestProperty("Accept-Language", "zh-CN")
            // Any status other than 200 throws `IllegalStateException` with the code embedded in
            // the message.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                error("地图服务暂时不可用（${connection.responseCode}），请稍后重试")
            }
            // Reads in 8 KiB chunks. The 4,000,000-byte cap is checked before each write, so an
            // oversized area fails instead of being buffered whole.
            return connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (output.size() + read > 4_000_000) error("这个区域的数据过多，请搜索更具体的操场")
                    output.write(buffer, 0, read)
                }
                output.toString(Charsets.UTF_8.name())
            }
        } finally {
            // Runs on success and on every thrown error.
            connection.disconnect()
        }
    }

    private fun parseBox(values: JsonArray?): PlaceBox? {
        // Entries are read as text and parsed, and unparsable ones are dropped. Exactly four
        // numbers must remain, and they are passed to `PlaceBox` in array order.
        val numbers = values?.mapNotNull { it.jsonPrimitive.contentOrNull?.toDoubleOrNull() } ?: return null
        if (numbers.size != 4) return null
        return PlaceBox(numbers[0], numbers[1], numbers[2], numbers[3])
    }

}

/**
 * Loops shorter than 150 m or longer than 1000 m are rejected in both the way and relation
 * parsers.
 */
private const val MIN_TRACK_METERS = 150.0

private const val MAX_TRACK_METERS = 1000.0

private const val CAMPUS_BOX_DEGREES = 0.0108

private const val VENUE_BOX_DEGREES = 0.0025

private const val MAX_AREA_LOOKUPS = 2

/**
 * Two tracks are one oval only if centres are within 25 m and lengths differ by at most 25 m.
 */
private const val DUPLICATE_CENTER_METERS = 25.0

private const val DUPLICATE_LENGTH_METERS = 25.0

private const val VENUE_TRACK_RADIUS_METERS = 220.0

private val VENUE_TYPES = setOf("track", "pitch", "stadium", "sports_centre", "recreation_ground")

/**
 * Both the category and the type must match.
 */
private fun SearchPlace.isVenue(): Boolean =
    category == "leisure" && type in VENUE_TYPES

fun parseRunningTracks(body: String): List<RunningTrack> {
    val response = Json.parseToJsonElement(body).jsonObject
    // A missing `elements` key yields no tracks, but malformed JSON or a non-object root throws.
    val elements = response["elements"]?.jsonArray ?: return emptyList()
    val nodes = parseNodes(elements)
    val ways = parseWayRefs(elements)
    val wayTracks = elements.mapNotNull { element ->
        parseTrack(element.jsonObject, nodes)
    }
    val relationTracks = elements.mapNotNull { element ->
        parseTrackRelation(element.jsonObject, ways, nodes)
    }
    // Relation ids are negated, so they cannot collide with way ids in `distinctBy`. Ways come
    // first, so a way outline beats its relation twin when ovals are deduplicated.
    return (wayTracks + relationTracks)
        .distinctBy { it.id }
        .dropDuplicateOvals()
}

/**
 * Greedy, with the first-seen track kept. Every track is compared with all kept ones.
 */
private fun List<RunningTrack>.dropDuplicateOvals(): List<RunningTrack> {
    val kept = mutableListOf<RunningTrack>()
    forEach { track ->
        val isDuplicate = kept.any { other ->
            // a nearby centre and a near-equal length together count as the same oval
            haversineMeters(other.center, track.center) <= DUPLICATE_CENTER_METERS &&
                abs(other.lengthMeters - track.lengthMeters) <= DUPLICATE_LENGTH_METERS
        }
        if (!isDuplicate) kept += track
    }
    return kept
}

private fun parseNodes(elements: JsonArray): Map<Long, LatLng> =
    elements.mapNotNull { element ->
        val item = element.jsonObject
        if (item["type"]?.jsonPrimitive?.contentOrNull != "node") {
            return@mapNotNull null
        }
        val id = item["id"]?.jsonPrimitive?.longOrNull
            ?: return@mapNotNull null
        val lat = item["lat"]?.jsonPrimitive?.doubleOrNull
            ?: return@mapNotNull null
        val lng = item["lon"]?.jsonPrimitive?.doubleOrNull
            ?: return@mapNotNull null
        // Nodes with out-of-range coordinates are left out, which later makes any way that
        // references them incomplete.
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return@mapNotNull null
        id to LatLng(lat = lat, lng = lng)
    }.toMap()

private fun parseWayRefs(elements: JsonArray): Map<Long, List<Long>> =
    elements.mapNotNull { element ->
        val item = element.jsonObject
        if (item["type"]?.jsonPrimitive?.contentOrNull != "way") {
            return@mapNotNull null
        }
        val id = item["id"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
        // A way without a node list is skipped, and non-numeric refs are dropped from it.
        val refs = item["nodes"] as? JsonArray ?: return@mapNotNull null
        id to refs.mapNotNull { ref ->
            ref.jsonPrimitive.longOrNull
        }
    }.toMap()

private fun parseTrackRelation(
    item: JsonObject,
    ways: Map<Long, List<Long>>,
    nodes: Map<Long, LatLng>,
): RunningTrack? {
    // Only relations tagged `leisure=track` are accepted. Untagged elements return early.
    val tags = item["tags"] as? JsonObject ?: return null
    val isTrack = item["type"]?.jsonPrimitive?.contentOrNull == "relation" &&
        tags["leisure"]?.jsonPrimitive?.contentOrNull == "track"
    val id = item["id"]?.jsonPrimitive?.longOrNull
    if (!isTrack || id == null) return null
    val rings = relationRings(item, ways, nodes)
    // Prefers exactly one inner ring, since `singleOrNull` gives null for zero or several.
    // Otherwise it takes the first outer ring, then any ring.
    val selected = rings.singleOrNull { it.first == "inner" }
        ?: rings.firstOrNull { it.first == "outer" }
        ?: rings.firstOrNull()
    val name = tags["name:zh"]?.jsonPrimitive?.contentOrNull
        ?: tags["name"]?.jsonPrimitive?.contentOrNull
        ?: "未命名跑道"
    // The negative id keeps relation tracks apart from way tracks.
    return selected?.let { RunningTrack(id = -id, name = name, points = it.second) }
}

private fun relationRings(
    item: JsonObject,
    ways: Map<Long, List<Long>>,
    nodes: Map<Long, LatLng>,
): List<Pair<String, List<LatLng>>> {
    val members = item["members"] as? JsonArray ?: return emptyList()
    return members.mapNotNull { element ->
        val member = element.jsonObject
        if (member["type"]?.jsonPrimitive?.contentOrNull != "way") return@mapNotNull null
        val role = member["role"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val refs = member["ref"]?.jsonPrimitive?.longOrNull
            ?.let(ways::get)
            ?: return@mapNotNull null
        val points = refs.mapNotNull(nodes::get)
        // A ring is complete when it has 4–500 refs, is closed (first equals last), and every ref
        // resolved to a node.
        val complete = refs.size in 4..500 &&
            refs.first() == refs.last() &&
            points.size == refs.size
        // Built only to measure the ring's length, so the id and name do not matter.
        val track = RunningTrack(id = 0L, name = "", points = points)
        if (complete && track.lengthMeters in MIN_TRACK_METERS..MAX_TRACK_METERS) role to points else null
    }
}

private fun parseTrack(
    item: JsonObject,
    nodes: Map<Long, LatLng>,
): RunningTrack? {
    val tags = item["tags"] as? JsonObject ?: return null
    // The sport tag may hold several values separated by ';'. "soccer;athletics" passes, "soccer"
    // fails, and a missing tag passes.
    val sport = tags["sport"]?.jsonPrimitive?.contentOrNull
        ?.split(';')
    val validSport = sport == null ||
        "running" in sport ||
        "athletics" in sport
    val isTrack = item["type"]?.jsonPrimitive?.contentOrNull == "way" &&
        tags["leisure"]?.jsonPrimitive?.contentOrNull == "track"
    if (!isTrack || !validSport) return null
    val references = item["nodes"] as? JsonArray ?: return null
    val id = item["id"]?.jsonPrimitive?.longOrNull
    val points = references.mapNotNull { reference ->
        val nodeId = reference.jsonPrimitive.longOrNull
            ?: return@mapNotNull null
        nodes[nodeId]
    }
    // The same closure rule as relation rings applies: 4–500 refs, first equals last, no
    // unresolved nodes.
    val closedWay = references.size in 4..500 &&
        references.first() == references.last() &&
        points.size == references.size
    val name = tags["name:zh"]?.jsonPrimitive?.contentOrNull
        ?: tags["name"]?.jsonPrimitive?.contentOrNull
        ?: "未命名跑道"
    // The 0 id is only a placeholder. A null id is rejected by `takeIf` below.
    val track = RunningTrack(id = id ?: 0L, name = name, points = points)
    return track.takeIf {
        id != null &&
            closedWay &&
            it.lengthMeters in MIN_TRACK_METERS..MAX_TRACK_METERS
    }
}
