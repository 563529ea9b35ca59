// Stand-in for IPTV services (`cs.iptvorg`): M3U playlists, an Xtream Codes API, an XMLTV guide and
// the channels' streams, all made from one data file of channels, users and programmes.
package io.github.zenvevio.standin

import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * `/iptv/index.m3u` lists every channel, `/iptv/countries/CC.m3u` those of one country and
 * `/playlist.m3u?group=G` those of one group; `/guide.xml` (and `/xmltv.php`) is the guide, with
 * programme times counted from the current hour; `/player_api.php` answers Xtream Codes requests
 * for the data file's users; `/streams/ID.m3u8` and `/live/USER/PASS/ID.m3u8` play a channel (a live
 * list of 4-second fMP4 PCM pieces under `/segments/`, counted from the server's start), unless the
 * data file marks it dead.
 */
class IptvStandIn : StandInServer("iptv", "cs.iptvorg", "stubs/data/iptv.json") {
    private val xmltvTime = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z")
    private val started = System.currentTimeMillis()

    override fun handle(request: Request): Response? {
        val data = JSONObject(dataText())
        val channels = (0 until data.getJSONArray("channels").length()).map { data.getJSONArray("channels").getJSONObject(it) }
        val base = "http://127.0.0.1:" + request.headers["host"].orEmpty().substringAfter(':')
        val p = request.path
        return when {
            p == "/iptv/index.m3u" -> m3u(channels, base)
            p.startsWith("/iptv/countries/") && p.endsWith(".m3u") -> {
                val cc = p.removePrefix("/iptv/countries/").removeSuffix(".m3u")
                m3u(channels.filter { it.getString("country").equals(cc, true) }, base)
            }
            p == "/playlist.m3u" -> m3u(channels.filter { c -> request.query["group"]?.let { c.getString("group") == it } ?: true }, base)
            p == "/guide.xml" || p == "/xmltv.php" -> guide(data.getJSONArray("programmes"))
            p == "/player_api.php" -> xtream(data, channels, request.query)
            p.endsWith(".m3u8") -> {
                val id = p.substringAfterLast('/').removeSuffix(".m3u8")
                val live = p.startsWith("/live/") && !userOk(data, p.split('/')[2], p.split('/')[3])
                val c = channels.firstOrNull { it.getString("id") == id }
                if (c == null || c.optBoolean("dead") || live) null
                else ((System.currentTimeMillis() - started) / 4000).toInt().let { n ->
                    Response("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:$n\n#EXT-X-MAP:URI=\"$base/segments/$id-init.m4s\"\n" +
                        (n..n + 2).joinToString("") { "#EXTINF:4,\n$base/segments/$id-$it.m4s\n" }, type = "application/vnd.apple.mpegurl")
                }
            }
            p.startsWith("/segments/") -> Response("", type = "video/mp4", bytes = fmp4(p.substringAfterLast('-').removeSuffix(".m4s").toIntOrNull()))
            else -> null
        }
    }

    private fun m3u(list: List<JSONObject>, base: String) = Response(buildString {
        append("#EXTM3U\n")
        list.forEachIndexed { i, c ->
            append("#EXTINF:-1 tvg-id=\"${c.getString("epgId")}\" tvg-chno=\"${i + 1}\" tvg-logo=\"${c.optString("logo")}\" ")
            append("tvg-country=\"${c.getString("country")}\" group-title=\"${c.getString("group")}\",${c.getString("name")}\n")
            // Each entry points at this server's own stream path, while the public iptv-org
            // playlists list each broadcaster's own stream address.
            append("$base/streams/${c.getString("id")}.m3u8\n")
        }
    }, type = "audio/x-mpegurl")

    private fun guide(programmes: JSONArray): Response {
        val hour = ZonedDateTime.now(ZoneOffset.UTC).withMinute(0).withSecond(0).withNano(0)
        val out = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv>")
        for (i in 0 until programmes.length()) {
            val g = programmes.getJSONObject(i)
            val start = hour.plusMinutes(g.getLong("startMinutes"))
            val stop = start.plusMinutes(g.getLong("minutes"))
            out.append("<programme start=\"${xmltvTime.format(start)}\" stop=\"${xmltvTime.format(stop)}\" channel=\"${g.getString("channel")}\">")
                .append("<title>${g.getString("title")}</title><desc>${g.optString("desc")}</desc></programme>")
        }
        return Response(out.append("</tv>").toString(), type = "application/xml")
    }

    private fun userOk(data: JSONObject, user: String?, pass: String?): Boolean {
        val users = data.getJSONArray("users")
        return (0 until users.length()).any { users.getJSONObject(it).let { u -> u.getString("username") == user && u.getString("password") == pass } }
    }

    private fun xtream(data: JSONObject, channels: List<JSONObject>, q: Map<String, String>): Response {
        if (!userOk(data, q["username"], q["password"])) return Response(JSONObject().put("user_info", JSONObject().put("auth", 0)).toString())
        val groups = channels.map { it.getString("group") }.distinct()
        return Response(when (q["action"]) {
            // Without an action this gives only user_info with auth and username, while Xtream
            // Codes panels also send a server_info object and more user_info fields.
            null -> JSONObject().put("user_info", JSONObject().put("auth", 1).put("username", q["username"])).toString()
            "get_live_categories" -> JSONArray(groups.mapIndexed { i, g -> JSONObject().put("category_id", "${i + 1}").put("category_name", g) }).toString()
            "get_live_streams" -> JSONArray(channels.mapIndexed { i, c ->
                JSONObject().put("num", i + 1).put("name", c.getString("name")).put("stream_id", c.getString("id"))
                    .put("stream_icon", c.optString("logo")).put("epg_channel_id", c.getString("epgId"))
                    .put("category_id", "${groups.indexOf(c.getString("group")) + 1}")
            }).toString()
            else -> "[]"
        })
    }
}
