// Stand-in for the outside servers, for tests and the README's start: the leaderboard server
// (/api/v1/register, name, rename, score, board, forget), the remote feature flags (/api/v1/settings),
// the published Сөзкөпір sheet (…/pubhtml, from stubs/crossclimb-ladders.txt) and the published
// Төртеу CSV (…/pub?…output=csv, stubs/torteu.csv as is). Listens on 127.0.0.1 at a free port.
package kz.syranor.renvotia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

object StubServer {
    private class User(val uid: String, val token: String, var name: String, val device: String)
    private class Score(val uid: String, val game: String, val day: Long, val sec: Long, val hints: Long)
    private class Refused(val code: String) : Exception()

    private var server: HttpServer? = null
    private val users = LinkedHashMap<String, User>()
    /** In submission order, which breaks ties in the ranking. */
    private val scores = ArrayList<Score>()
    /** The remote feature flags served at /api/v1/settings; tests may change them. */
    val flags: MutableMap<String, String> = ConcurrentHashMap()

    init { reset() }

    /** Starts the server unless it runs; returns its base URL and sets `renvotia.baseUrl` to it. */
    @Synchronized fun start(): String {
        val s = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            start()
        }.also { server = it }
        return "http://127.0.0.1:${s.address.port}".also { System.setProperty("renvotia.baseUrl", it) }
    }

    /** Stops the server; `renvotia.baseUrl` still points here, so the app finds it offline. */
    fun stop() { synchronized(this) { server.also { server = null } }?.stop(0) }

    /** Forgets users, names and scores; sets the flags back to their defaults. */
    @Synchronized fun reset() {
        users.clear(); scores.clear(); flags.clear()
        for (k in listOf("sozkopir_enabled", "show_forte_label", "settings_button_enabled", "leaderboard_enabled")) flags[k] = "1"
        flags["sozkopir_release_date"] = dotted(30)
    }

    private fun dotted(daysAgo: Int): String =
        LocalDate.now(ZoneOffset.ofHours(5)).minusDays(daysAgo.toLong()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery ?: ""
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val reply = when {
            path.startsWith("/api/v1/") ->
                synchronized(this) { api(path.removePrefix("/api/v1/"), form(query) + form(body)) }?.let { "text/plain" to it }
            "/pubhtml" in path -> "text/html" to sheet()
            "/pub" in path && "output=csv" in query -> "text/plain" to File("stubs", "torteu.csv").readText()
            else -> null
        }
        val bytes = (reply?.second ?: "not found\n").toByteArray()
        ex.responseHeaders.set("Content-Type", "${reply?.first ?: "text/plain"}; charset=utf-8")
        ex.sendResponseHeaders(if (reply == null) 404 else 200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun form(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate { kv ->
        kv.split('=', limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it.getOrElse(1) { "" } }
    }

    private fun Map<String, String>.req(k: String) = this[k] ?: throw Refused("bad_request")
    private fun Map<String, String>.num(k: String) = req(k).toLongOrNull() ?: throw Refused("bad_request")
    private fun need(ok: Boolean, code: String) { if (!ok) throw Refused(code) }
    private fun user(f: Map<String, String>) = users[f.req("uid")] ?: throw Refused("no_user")

    /** Checks `sig` over the canonical text (parts, ts, nonce) keyed with [key], then `ts` against the clock. */
    private fun signed(f: Map<String, String>, key: String, now: Long, vararg parts: String) {
        val ts = f.num("ts")
        val text = (parts.toList() + f.req("ts") + f.req("nonce")).joinToString("\n").toByteArray()
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
        need(mac.doFinal(text).joinToString("") { "%02x".format(it) } == f.req("sig"), "bad_sig")
        need(abs(ts - now) <= 300, "bad_ts")
    }

    private fun checkName(n: String, self: User? = null) {
        need(n.length >= 3, "name_short")
        need(n.length <= 20, "name_long")
        need(n.matches(Regex("[A-Za-z0-9_]*")), "name_charset")
        need(listOf("admin", "renvotia", "moderator").none { n.contains(it, ignoreCase = true) }, "name_blocked")
        need(users.values.none { it !== self && it.name.equals(n, ignoreCase = true) }, "name_taken")
    }

    private fun ranked(game: String, day: Long) =
        scores.filter { it.game == game && it.day == day }.sortedWith(compareBy({ it.sec }, { it.hints }))

    /** The reply to one leaderboard route, or null for an unknown one. */
    private fun api(route: String, f: Map<String, String>): String? {
        val now = System.currentTimeMillis() / 1000
        val lines = try {
            when (route) {
                "register" -> {
                    val name = f.req("username")
                    signed(f, "renvotia-kid-1", now, "register", f.req("device_id"), name)
                    checkName(name)
                    val u = User(UUID.randomUUID().toString(), UUID.randomUUID().toString(), name, f.req("device_id"))
                    users[u.uid] = u
                    listOf("uid=${u.uid}", "token=${u.token}", "username=$name")
                }
                "name" -> listOf("free=" + if (users.values.none { it.name.equals(f["q"], ignoreCase = true) }) 1 else 0)
                "rename" -> {
                    val u = user(f); val name = f.req("username")
                    signed(f, u.token, now, "rename", u.uid, name)
                    checkName(name, u)
                    u.name = name
                    listOf("username=$name")
                }
                "score" -> {
                    val u = user(f); val game = f.req("game"); val day = f.num("day")
                    signed(f, u.token, now, "score", u.uid, game, f.req("day"), f.req("sec"), f.req("hints"))
                    if (scores.none { it.uid == u.uid && it.game == game && it.day == day })
                        scores += Score(u.uid, game, day, f.num("sec"), f.num("hints"))
                    val r = ranked(game, day)
                    listOf("place=${r.indexOfFirst { it.uid == u.uid } + 1}", "total=${r.size}")
                }
                "board" -> {
                    val day = f.num("day"); val r = ranked(f.req("game"), day)
                    val me = r.indexOfFirst { it.uid == f["uid"] } + 1
                    val shown = (1..r.size).filter { it <= 10 || me > 0 && abs(it - me) <= 2 }
                    val out = mutableListOf("day=$day", "total=${r.size}", "me=${if (me > 0) me else ""}")
                    shown.forEachIndexed { i, p ->
                        if (i > 0 && p != shown[i - 1] + 1) out += "gap=1"
                        val s = r[p - 1]
                        out += "row=$p,${users.getValue(s.uid).name},${s.sec},${s.hints},${if (p == me) 1 else 0}"
                    }
                    out
                }
                "forget" -> {
                    val u = user(f)
                    signed(f, u.token, now, "forget", u.uid)
                    users -= u.uid; scores.removeAll { it.uid == u.uid }
                    listOf("ok=1")
                }
                "settings" -> flags.map { (k, v) -> "$k=$v" }
                else -> return null
            }
        } catch (e: Refused) { listOf("err=${e.code}") }
        return (lines + "now=$now").joinToString("\n", postfix = "\n")
    }

    /** The sheet as an HTML table: a heading row, then row i of the ladders file dated today-i. */
    private fun sheet(): String {
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val rows = File("stubs", "crossclimb-ladders.txt").readLines().filter { it.isNotBlank() }.mapIndexed { i, line ->
            (listOf("${i + 1}", dotted(i)) + line.split(" | ")).joinToString("", "<tr>", "</tr>") { "<td>${esc(it)}</td>" }
        }
        return "<html><body><table><tr><th></th><th>Date</th><th>Ladder</th></tr>\n" +
            rows.joinToString("\n", postfix = "\n") + "</table></body></html>\n"
    }
}
