/*
 * Matches typed venue names to running tracks by folding the text, stripping generic venue words
 * and comparing the characters that remain, plus any compass hint. splitVenueQuery cuts a school
 * prefix off a query, trackNameMatch scores each track, and chooseTrack turns the scores into a
 * confident pick or a list for the user.
 */
package dev.brinotec.kestrel.core.map

import dev.brinotec.kestrel.core.location.LatLng
import dev.brinotec.kestrel.core.location.RunningTrack
import dev.brinotec.kestrel.core.location.haversineMeters

sealed interface TrackResolution {
    data object Empty : TrackResolution

    data class Resolved(
        val place: SearchPlace,
        val track: RunningTrack,
        val candidates: List<RunningTrack>,
        val basis: String,
    ) : TrackResolution

    data class Choose(
        val place: SearchPlace,
        val tracks: List<RunningTrack>,
        val reason: String,
    ) : TrackResolution

    data class Places(
        val places: List<SearchPlace>,
    ) : TrackResolution

    data class Located(
        val place: SearchPlace,
        val note: String,
    ) : TrackResolution
}

/**
 * Lowercases the text, drops all whitespace and folds the listed traditional characters to
 * simplified ones, so "田徑場" and "田径场" compare equal.
 */
internal fun normalizeVenueText(text: String): String {
    val folded = text.lowercase().filterNot(Char::isWhitespace)
    return folded.map { SIMPLIFY[it] ?: it }.joinToString("")
}

// The one compass direction named in the text; null when none or several are named.
internal fun venueDirection(text: String): Char? {
    val hinted = DIRECTIONS.filter { normalizeVenueText(text).contains(it) }
    return hinted.singleOrNull()
}

internal fun distinctiveChars(text: String): Set<Char> {
    var stripped = normalizeVenueText(text)
    // Each venue word is normalized too, so traditional and simplified spellings are both
    // stripped; for "东区田径场" the result is {东, 区}.
    for (word in VENUE_WORDS) stripped = stripped.replace(normalizeVenueText(word), "")
    return stripped.filter { it.isLetterOrDigit() }.toSet()
}

internal fun splitVenueQuery(query: String): VenueQuery? {
    val text = query.trim()
    // For each suffix, takes the end of its last occurrence, ignoring a suffix at the very start
    // or one that ends the text, then splits at the furthest such end: "XX大学东区田径场" gives ("XX大学",
    // "东区田径场").
    val end = CONTAINER_SUFFIXES.mapNotNull { suffix ->
        text.lastIndexOf(suffix).takeIf { it > 0 }?.plus(suffix.length)
    }
        .filter { it < text.length }
        .maxOrNull()
        ?: return null
    return VenueQuery(text.take(end), text.substring(end))
}

/** Score a track against the typed name: an agreeing direction hint adds
 *  a fixed bonus to the count of shared distinctive characters, and a
 *  stated-but-different direction marks the track as contradicted. */
internal fun trackNameMatch(query: String, track: RunningTrack): TrackNameMatch {
    val wanted = venueDirection(query)
    val found = venueDirection(track.name)
    return TrackNameMatch(
        track = track,
        score = (if (wanted != null && wanted == found) DIRECTION_BONUS else 0) +
            distinctiveChars(query).intersect(distinctiveChars(track.name)).size,
        contradicted = wanted != null && found != null && wanted != found,
    )
}

/** Pick the track the user meant. A single best name match or a single
 *  candidate is taken; ties, contradictions and unnamed tracks are left
 *  to the user as a choice. */
internal fun chooseTrack(
    query: String,
    center: LatLng,
    candidates: List<RunningTrack>,
): TrackChoice {
    if (candidates.isEmpty()) return TrackChoice.None
    // Sorting by distance first keeps every returned list, ties included, in nearest-first order.
    val nearestFirst = candidates.sortedBy { haversineMeters(center, it.center) }
    val scored = nearestFirst
        .map { trackNameMatch(query, it) }
        .filterNot { it.contradicted }
    // This is 0 when every candidate was contradicted, a case the first branch handles.
    val best = scored.maxOfOrNull { it.score } ?: 0
    return when {
        scored.isEmpty() -> TrackChoice.NeedsChoice(
            nearestFirst,
            "搜索词里的方位和地图上的跑道名称对不上，请确认用哪一条",
        )
        best > 0 && scored.count { it.score == best } == 1 -> {
            val winner = scored.single { it.score == best }
            TrackChoice.Confident(winner.track, "按名称匹配到「${winner.track.name}」")
        }
        // This is reached only when there is no unique positive match, so a lone uncontradicted
        // track is taken even with a score of zero.
        nearestFirst.size == 1 -> TrackChoice.Confident(
            nearestFirst.single(),
            "这一带只有这一处闭合跑道；地图数据里没有可核对的名称",
        )
        best > 0 -> {
            val tied = scored.filter { it.score == best }.map { it.track }
            TrackChoice.NeedsChoice(tied, "有 ${tied.size} 处跑道名称同样匹配，请选择")
        }
        else -> TrackChoice.NeedsChoice(
            nearestFirst, "地图上的跑道没有可区分的名称，请按位置选择"
        )
    }
}

private val VENUE_WORDS = listOf(
    "田径场",
    "田徑場",
    "运动场",
    "運動場",
    "体育场",
    "體育場",
    "体育馆",
    "體育館",
    "操场",
    "操場",
    "跑道",
    "球场",
    "球場",
    "stadium",
    "track",
    "field",
)

private val SIMPLIFY = mapOf(
    '東' to '东',
    '場' to '场',
    '運' to '运',
    '體' to '体',
    '徑' to '径',
    '館' to '馆',
    '區' to '区',
    '學' to '学',
    '園' to '园',
    '華' to '华',
)

private const val DIRECTION_BONUS = 3

private val DIRECTIONS = listOf('东', '西', '南', '北')

private val CONTAINER_SUFFIXES = listOf(
    "大学", "大學", "学院", "學院", "中学", "中學", "小学", "小學",
    "学校", "學校", "高中", "附中", "职业技术学院", "技师学院",
)
