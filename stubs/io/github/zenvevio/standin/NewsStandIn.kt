// Stand-in for the news search RSS feed (`cs.news`), answering from a data file of headlines.
package io.github.zenvevio.standin

import org.json.JSONArray

/**
 * `/rss/search?q=words` gives an RSS feed of the data file's headlines whose title or topic holds
 * every word of the query, newest first as listed.
 */
class NewsStandIn : StandInServer("news", "cs.news", "stubs/data/news.json") {
    override fun handle(request: Request): Response? {
        if (request.path != "/rss/search") return null
        val words = request.query["q"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
        val all = JSONArray(dataText())
        val items = StringBuilder()
        for (i in 0 until all.length()) {
            val n = all.getJSONObject(i)
            val text = (n.getString("title") + " " + n.getString("topic")).lowercase()
            if (words.any { it !in text }) continue
            items.append("<item><title>${esc(n.getString("title"))} - ${esc(n.getString("source"))}</title>")
                .append("<link>${esc(n.getString("link"))}</link>")
                .append("<pubDate>${n.getString("date")}</pubDate>")
                .append("<source>${esc(n.getString("source"))}</source></item>")
        }
        return Response("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>$items</channel></rss>", type = "application/rss+xml")
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
