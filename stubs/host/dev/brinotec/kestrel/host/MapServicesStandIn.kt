package dev.brinotec.kestrel.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** Stand-in for the track search's map services: Nominatim `/search` and the OSM API `/api/0.6/map.json`, over [data]. */
class MapServicesStandIn(
    port: Int = 0,
    data: File = File("stubs/host/dev/brinotec/kestrel/host/trackdata.json"),
) : AutoCloseable {
    private val root = Json.parseToJsonElement(data.readText()).jsonObject
    private val places = root.getValue("places").jsonArray.map { it.jsonObject }
    private val elements = root.getValue("elements").jsonArray.map { it.jsonObject }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/search") { answer(it, search(params(it))) }
        createContext("/api/0.6/map.json") { answer(it, map(params(it))) }
        start()
    }
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    /** Places whose display name holds every term of `q`; with `bounded=1`, only those inside `viewbox`. */
    private fun search(query: Map<String, String>): JsonElement? {
        val text = query["q"]?.takeIf { query["format"] == "jsonv2" } ?: return null
        val terms = text.lowercase().split(' ', ',').filter(String::isNotBlank)
        // Without bounded=1 the viewbox is ignored, unlike Nominatim, which still favours results
        // inside it.
        val box = if (query["bounded"] == "1") query["viewbox"]?.let(::box) ?: return null else null
        val found = places.filter { place ->
            terms.all { it in place.text("display_name").lowercase() } &&
                (box == null || inside(box, place.number("lon"), place.number("lat")))
        }
        // Matching is substring containment of each term, without ranking, and limit has no cap,
        // unlike Nominatim, which ranks results and caps limit at 40.
        return JsonArray(found.take(query["limit"]?.toIntOrNull() ?: 10))
    }

    /** As the OSM API: nodes in `bbox`, the ways using them with all their nodes, the relations using either. */
    private fun map(query: Map<String, String>): JsonElement? {
        val box = query["bbox"]?.let(::box) ?: return null
        val inBox = elements.filter { it.text("type") == "node" && inside(box, it.number("lon"), it.number("lat")) }
            .map { it.id }.toSet()
        val ways = elements.filter { it.text("type") == "way" && it.refs.any(inBox::contains) }
        val nodes = inBox + ways.flatMap { it.refs }
        val wayIds = ways.map { it.id }.toSet()
        // Relations holding the relations found are not added, and no bbox is too large, unlike
        // the OSM API, which adds them and refuses an oversized bbox with 400.
        val relations = elements.filter { relation ->
            relation.text("type") == "relation" && relation.getValue("members").jsonArray.any {
                val member = it.jsonObject
                member.getValue("ref").jsonPrimitive.long in (if (member.text("type") == "way") wayIds else nodes)
            }
        }
        val nodeElements = elements.filter { it.text("type") == "node" && it.id in nodes }
        return JsonObject(mapOf("version" to JsonPrimitive("0.6"), "elements" to JsonArray(nodeElements + ways + relations)))
    }

    // Corners in any order, as Nominatim's viewbox and the OSM API's bbox (west,south,east,north) allow.
    private fun box(text: String): List<Double>? =
        text.split(',').mapNotNull(String::toDoubleOrNull).takeIf { it.size == 4 }

    private fun inside(box: List<Double>, lon: Double, lat: Double) =
        lon in minOf(box[0], box[2])..maxOf(box[0], box[2]) && lat in minOf(box[1], box[3])..maxOf(box[1], box[3])

    private fun JsonObject.text(key: String) = get(key)?.jsonPrimitive?.content.orEmpty()
    private fun JsonObject.number(key: String) = getValue(key).jsonPrimitive.content.toDouble()
    private val JsonObject.id get() = getValue("id").jsonPrimitive.long
    private val JsonObject.refs get() = get("nodes")?.jsonArray?.map { it.jsonPrimitive.long }.orEmpty()

    private fun params(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    // A request the services would refuse (no q, no jsonv2, a bad box) gets 400.
    private fun answer(exchange: HttpExchange, body: JsonElement?) = exchange.use {
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        it.sendResponseHeaders(if (body == null) 400 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        it.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
