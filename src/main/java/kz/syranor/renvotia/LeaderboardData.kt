package kz.syranor.renvotia

import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random

/** A leaderboard call's outcome: the value, the server's error code, or no answer at all. */
sealed class ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>()
    data class Fail(val code: String) : ApiResult<Nothing>()
    object Offline : ApiResult<Nothing>()
}

/** A submitted score's place among [total] ranked players. */
data class ScorePlace(val place: Int, val total: Int)

fun nowUnixSeconds(): Long = System.currentTimeMillis() / 1000

/** The local clock moved by the remembered server offset. */
fun signingTimestamp(offset: Long): Long = nowUnixSeconds() + offset

fun newNonce(random: Random): String = (1..16).joinToString("") { random.nextInt(16).toString(16) }

fun canonicalRegister(deviceId: String, username: String, ts: Long, nonce: String): String =
    listOf("register", deviceId, username, ts, nonce).joinToString("\n")

fun canonicalRename(uid: String, username: String, ts: Long, nonce: String): String =
    listOf("rename", uid, username, ts, nonce).joinToString("\n")

fun canonicalScore(uid: String, game: String, day: Long, sec: Int, hints: Int, ts: Long, nonce: String): String =
    listOf("score", uid, game, day, sec, hints, ts, nonce).joinToString("\n")

fun canonicalForget(uid: String, ts: Long, nonce: String): String =
    listOf("forget", uid, ts, nonce).joinToString("\n")

/** Lowercase hex HMAC-SHA256 of [canonical], keyed with the user's token or, before there is one, the app key. */
fun signRequest(canonical: String, token: String? = null): String {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec((token ?: "renvotia-kid-1").toByteArray(), "HmacSHA256"))
    return mac.doFinal(canonical.toByteArray()).joinToString("") { "%02x".format(it) }
}

fun newDeviceId(): String = UUID.randomUUID().toString()

// Persisted as fields joined by \u0001; "" or anything garbled reads back as null.
private const val LB_SEP = "\u0001"

fun serializeIdentity(id: LeaderboardIdentity): String = listOf(id.userId, id.token, id.username).joinToString(LB_SEP)

fun deserializeIdentity(text: String?): LeaderboardIdentity? {
    val p = text?.split(LB_SEP) ?: return null
    if (p.size != 3 || p[0].isEmpty() || p[1].isEmpty()) return null
    return LeaderboardIdentity(p[0], p[1], p[2])
}

fun serializePending(s: PendingScore): String = listOf(s.game, s.puzzleDay, s.seconds, s.hints).joinToString(LB_SEP)

fun deserializePending(text: String?): PendingScore? {
    val p = text?.split(LB_SEP)?.takeIf { it.size == 4 && it[0].isNotEmpty() } ?: return null
    return PendingScore(p[0], p[1].toLongOrNull() ?: return null, p[2].toIntOrNull() ?: return null,
        p[3].toIntOrNull() ?: return null)
}

/** Trims the typed name and drops the whitespace inside it. */
fun normalizeUsername(raw: String): String = raw.filterNot { it.isWhitespace() }

fun problemForErrorCode(code: String): UsernameProblem? = when (code) {
    "name_short" -> UsernameProblem.SHORT
    "name_long" -> UsernameProblem.LONG
    "name_charset" -> UsernameProblem.CHARSET
    "name_taken" -> UsernameProblem.TAKEN
    "name_blocked" -> UsernameProblem.BLOCKED
    else -> null
}

fun usernameProblemText(p: UsernameProblem): String? = when (p) {
    UsernameProblem.SHORT -> "Ат тым қысқа (кемінде 3 таңба)"
    UsernameProblem.LONG -> "Ат тым ұзын (20 таңбаға дейін)"
    UsernameProblem.CHARSET -> "Тек латын әріптері, сандар және _"
    UsernameProblem.TAKEN -> "Бұл ат бос емес"
    UsernameProblem.BLOCKED -> "Бұл атты алуға болмайды"
}
