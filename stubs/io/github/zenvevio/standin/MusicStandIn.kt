// Stand-in for the music services (Apple Music RSS charts, Deezer, Piped, YouTube through NewPipe), from stubs/data/music.json.
package io.github.zenvevio.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Answers every music path, so one instance stands in per setting (`cs.charts.apple`,
 * `cs.charts.deezer`, `cs.piped`, `cs.newpipe`): Apple's `/api/v2/{cc}/music/most-played/{n}/songs.json`, Deezer's
 * `/chart/0/tracks`, `/search/playlist?q=` and `/playlist/{id}/tracks`, Piped's `/trending?region=`
 * and `/streams/{videoId}`, and the NewPipe stand-in's `/search?q=` and `/stream?url=`. A song's `audio` path
 * (`/audio/…`) is served by the same instance: silence as long as the song's `seconds`, as a WAV file.
 */
class MusicStandIn(property: String) : StandInServer("music", property, "stubs/data/music.json") {
    private val mapper = ObjectMapper()

    override fun handle(request: Request): Response? {
        val data = mapper.readTree(dataText())
        val songs = data.path("songs").toList()
        val parts = request.path.trim('/').split('/')
        val body: Any = when {
            parts.size > 2 && parts[0] == "api" -> mapOf("feed" to mapOf("results" to songs
                .filter { s -> s.path("countries").any { it.asText() == parts[2] } }
                .map { mapOf("name" to it.text("title"), "artistName" to it.text("artist"), "artworkUrl100" to it.text("art")) }))
            request.path == "/chart/0/tracks" -> deezer(songs)
            request.path == "/search/playlist" -> mapOf("data" to data.path("playlists")
                .filter { p -> request.query["q"].orEmpty().lowercase().split(' ').all { it in p.text("title").lowercase() } }
                .map { mapOf("id" to it.path("id").asLong(), "title" to it.text("title"), "nb_tracks" to it.path("songs").size()) })
            parts[0] == "playlist" -> deezer(data.path("playlists").firstOrNull { it.path("id").asText() == parts.getOrNull(1) }
                ?.path("songs")?.map { id -> songs.first { it.text("id") == id.asText() } } ?: return null)
            parts[0] == "trending" -> songs.filter { s -> s.path("countries").any { it.asText().equals(request.query["region"], true) } }
                .map { mapOf("type" to "stream", "url" to "/watch?v=" + it.text("id"), "title" to it.text("title"),
                    "uploaderName" to it.text("artist"), "thumbnail" to it.text("art"), "duration" to it.path("seconds").asLong()) }
            parts[0] == "streams" -> songs.firstOrNull { it.text("id") == parts.getOrNull(1) }?.let {
                mapOf("audioStreams" to listOf(mapOf("url" to audio(it), "mimeType" to "audio/mp4", "bitrate" to 128000)))
            } ?: return null
            request.path == "/search" -> mapOf("items" to songs.filter { s ->
                request.query["q"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
                    .all { it in (s.text("title") + " " + s.text("artist")).lowercase() }
            }.map(::item))
            request.path == "/stream" -> songs.firstOrNull { request.query["url"].orEmpty().endsWith("v=" + it.text("id")) }?.let { s ->
                mapOf("audioStreams" to listOf(mapOf("content" to audio(s), "format" to "m4a", "bitrate" to 128)),
                    "related" to songs.filter { it !== s }.map(::item))
            } ?: return null
            parts[0] == "audio" -> return songs.firstOrNull { it.text("audio") == request.path }
                ?.let { Response("", type = "audio/wav", bytes = wav(it.path("seconds").asInt())) }
            else -> return null
        }
        return Response(mapper.writeValueAsString(body))
    }

    private fun audio(s: JsonNode) = System.getProperty(property) + s.text("audio")

    private fun wav(seconds: Int): ByteArray {
        val size = seconds * 16000
        return ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + size)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(size).array()
    }

    private fun JsonNode.text(field: String) = path(field).asText()

    private fun item(s: JsonNode) = mapOf("url" to "https://www.youtube.com/watch?v=" + s.text("id"), "name" to s.text("title"),
        "uploaderName" to s.text("artist"), "thumbnail" to s.text("art"), "duration" to s.path("seconds").asLong())

    private fun deezer(songs: List<JsonNode>) = mapOf("data" to songs.map {
        mapOf("title" to it.text("title"), "artist" to mapOf("name" to it.text("artist")), "album" to mapOf("cover_big" to it.text("art")))
    })
}
