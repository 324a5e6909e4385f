package kz.syranor.renvotia

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** [url] with scheme and host replaced by the system property `renvotia.baseUrl` when it is set. */
private fun routed(url: String): String =
    System.getProperty("renvotia.baseUrl")?.takeIf { it.isNotEmpty() }?.let { it.trimEnd('/') + URL(url).file } ?: url

/** One request (a POST when [body] is given); the reply text, or null when unreachable or not 2xx. */
private suspend fun request(url: String, body: String?): String? = withContext(Dispatchers.IO) {
    try {
        val c = URL(routed(url)).openConnection() as HttpURLConnection
        c.connectTimeout = 5_000
        c.readTimeout = 5_000
        if (body != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        try {
            if (c.responseCode in 200..299) c.inputStream.use { it.readBytes().decodeToString() } else null
        } finally {
            c.disconnect()
        }
    } catch (e: IOException) {
        null
    }
}

suspend fun httpGet(url: String): String? = request(url, null)

suspend fun httpPost(url: String, body: String): String? = request(url, body)

/** UTF-8 URL encoding of one form value. */
fun formEncode(s: String): String = URLEncoder.encode(s, "UTF-8")

fun formBody(fields: List<Pair<String, String>>): String =
    fields.joinToString("&") { (k, v) -> "${formEncode(k)}=${formEncode(v)}" }

/** The reply's `key=value` lines; the first occurrence of a key wins. */
fun parseFields(reply: String): Map<String, String> {
    val map = LinkedHashMap<String, String>()
    for (line in reply.lines()) {
        val i = line.indexOf('=')
        if (i > 0) map.putIfAbsent(line.substring(0, i), line.substring(i + 1))
    }
    return map
}

/** The board in a reply: `row=place,name,sec,hints,mine` and `gap=1` lines in order; null without `total=`. */
fun parseBoard(reply: String): Board? {
    val fields = parseFields(reply)
    val total = fields["total"]?.toIntOrNull() ?: return null
    val items = reply.lines().mapNotNull { line ->
        val p = if (line.startsWith("row=")) line.substring(4).split(",") else emptyList()
        val n = p.map { it.toIntOrNull() }
        when {
            line.startsWith("gap=") -> BoardItem.Gap
            p.size == 5 && n[0] != null && n[2] != null && n[3] != null ->
                BoardItem.Row(BoardRow(n[0]!!, p[1], n[2]!!, n[3]!!, p[4] == "1"))
            else -> null
        }
    }
    return Board(fields["day"]?.toLongOrNull() ?: 0, total, fields["me"]?.toIntOrNull(), items)
}
