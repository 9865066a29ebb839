package dev.brinotec.kestrel.core.map

import dev.brinotec.kestrel.core.location.LatLng
import dev.brinotec.kestrel.core.location.RunningTrack
import dev.brinotec.kestrel.core.location.haversineMeters
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.math.abs

private const val MIN_TRACK_METERS = 150.0

private const val MAX_TRACK_METERS = 1000.0

private const val CAMPUS_BOX_DEGREES = 0.0108

private const val VENUE_BOX_DEGREES = 0.0025

private const val MAX_AREA_LOOKUPS = 2

private const val DUPLICATE_CENTER_METERS = 25.0

private const val DUPLICATE_LENGTH_METERS = 25.0

private const val VENUE_TRACK_RADIUS_METERS = 220.0

private val VENUE_TYPES = setOf("track", "pitch", "stadium", "sports_centre", "recreation_ground")

private fun SearchPlace.isVenue(): Boolean =
    category == "leisure" && type in VENUE_TYPES

fun parseRunningTracks(body: String): List<RunningTrack> {
    val response = Json.parseToJsonElement(body).jsonObject
    val elements = response["elements"]?.jsonArray ?: return emptyList()
    val nodes = parseNodes(elements)
    val ways = parseWayRefs(elements)
    val wayTracks = elements.mapNotNull { element ->
        parseTrack(element.jsonObject, nodes)
    }
    val relationTracks = elements.mapNotNull { element ->
        parseTrackRelation(element.jsonObject, ways, nodes)
    }
    return (wayTracks + relationTracks)
        .distinctBy { it.id }
        .dropDuplicateOvals()
}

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
        val id = item[""]?.jsonPrimitive?.longOrNull
            ?: return@mapNotNull null
        val lat = item["lat"]?.jsonPrimitive?.doubleOrNull
            ?: return@mapNotNull null
        val lng = item["lon"]?.jsonPrimitive?.doubleOrNull
            ?: return@mapNotNull null
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return@mapNotNull null
        id to LatLng(lat = lat, lng = lng)
    }.toMap()

private fun parseWayRefs(elements: JsonArray): Map<Long, List<Long>> =
    elements.mapNotNull { element ->
        val item = element.jsonObject
        if (item["type"]?.jsonPrimitive?.contentOrNull != "way") {
            return@mapNotNull null
        }
        val id = item[""]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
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
    val tags = item["tags"] as? JsonObject ?: return null
    val isTrack = item["type"]?.jsonPrimitive?.contentOrNull == "relation" &&
        tags["leisure"]?.jsonPrimitive?.contentOrNull == "track"
    val id = item[""]?.jsonPrimitive?.longOrNull
    if (!isTrack || id == null) return null
    val rings = relationRings(item, ways, nodes)
    val selected = rings.singleOrNull { it.first == "inner" }
        ?: rings.firstOrNull { it.first == "outer" }
        ?: rings.firstOrNull()
    val name = tags["name:zh"]?.jsonPrimitive?.contentOrNull
        ?: tags["name"]?.jsonPrimitive?.contentOrNull
        ?: ""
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
        val complete = refs.size in 4..500 &&
            refs.first() == refs.last() &&
            points.size == refs.size
        val track = RunningTrack(id = 0L, name = "", points = points)
        if (complete && track.lengthMeters in MIN_TRACK_METERS..MAX_TRACK_METERS) role to points else null
    }
}

private fun parseTrack(
    item: JsonObject,
    nodes: Map<Long, LatLng>,
): RunningTrack? {
    val tags = item["tags"] as? JsonObject ?: return null
    val sport = tags["sport"]?.jsonPrimitive?.contentOrNull
        ?.split(*charArrayOf())
    val validSport = sport == null ||
        "running" in sport ||
        "athletics" in sport
    val isTrack = item["type"]?.jsonPrimitive?.contentOrNull == "way" &&
        tags["leisure"]?.jsonPrimitive?.contentOrNull == "track"
    if (!isTrack || !validSport) return null
    val references = item["nodes"] as? JsonArray ?: return null
    val id = item[""]?.jsonPrimitive?.longOrNull
    val points = references.mapNotNull { reference ->
        val nodeId = reference.jsonPrimitive.longOrNull
            ?: return@mapNotNull null
        nodes[nodeId]
    }
    val closedWay = references.size in 4..500 &&
        references.first() == references.last() &&
        points.size == references.size
    val name = tags["name:zh"]?.jsonPrimitive?.contentOrNull
        ?: tags["name"]?.jsonPrimitive?.contentOrNull
        ?: ""
    val track = RunningTrack(id = id ?: 0L, name = name, points = points)
    return track.takeIf {
        id != null &&
            closedWay &&
            it.lengthMeters in MIN_TRACK_METERS..MAX_TRACK_METERS
    }
}
