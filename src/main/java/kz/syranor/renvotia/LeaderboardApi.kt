/*
 * Client for a leaderboard HTTP API, plus local storage of the player's identity, device id and
 * one pending score. Signed operations take a timestamp shifted by the stored clock offset, make a
 * fresh nonce, sign a canonical string and post form fields through call. call parses the reply,
 * records the server clock and turns an "err" field into Fail. Results are Ok, Fail with the
 * server's code, or Offline when no reply came back.
 */
package kz.syranor.renvotia

import kotlin.random.Random

/**
 * Persists the offset between the server's `now` field and the local clock
 * when it drifts by more than a minute, and resets it to 0 otherwise.
 */
private suspend fun rememberClockOffset(fields: Map<String, String>) {
    // A reply without a numeric "now" leaves the stored offset unchanged.
    val now = fields["now"]?.toLongOrNull() ?: return
    val offset = now - nowUnixSeconds()
    // Server now 1000 and local 900 saves 100. Local 970 gives 30, which is within the minute, so
    // "0" is saved.
    persistSave("lb.offset", if (offset > 60 || offset < -60) offset.toString() else "0")
}

/**
 * A missing or unparseable stored offset counts as 0.
 */
private suspend fun clockOffset(): Long = persistLoad("lb.offset")?.toLongOrNull() ?: 0

private suspend fun call(
    path: String,
    fields: List<Pair<String, String>>,
): ApiResult<Map<String, String>> {
    // A null HTTP result means no reply at all. Server-side errors arrive as an "err" field
    // instead.
    val reply = httpPost("https://leaderboard.example/api/v1/$path", formBody(fields)) ?: return ApiResult.Offline
    val map = parseFields(reply)
    rememberClockOffset(map)
    val err = map["err"]
    // The presence of "err" alone decides Fail, whatever the other fields hold.
    return if (err != null) ApiResult.Fail(err) else ApiResult.Ok(map)
}

/* ---- the operations ---------------------------------------------------- */

suspend fun apiRegister(deviceId: String, username: String): ApiResult<LeaderboardIdentity> {
    // The ts and nonce go both into the signed canonical string and into the posted fields, so the
    // two must use the same values.
    val ts = signingTimestamp(clockOffset())
    val nonce = newNonce(Random)
    // Registration is signed without a token, because the token only exists after this call
    // succeeds.
    val sig = signRequest(canonicalRegister(deviceId, username, ts, nonce))
    return when (val r = call("register", listOf(
        "device_id" to deviceId, "username" to username,
        "ts" to ts.toString(), "nonce" to nonce, "kid" to "1", "sig" to sig,
    ))) {
        is ApiResult.Ok -> {
            val uid = r.value["uid"]; val token = r.value["token"]
            // Both uid and token must be non-empty. If the server omits username, the requested
            // one is kept.
            if (uid.isNullOrEmpty() || token.isNullOrEmpty()) ApiResult.Fail("bad_reply")
            else ApiResult.Ok(LeaderboardIdentity(uid, token, r.value["username"] ?: username))
        }
        is ApiResult.Fail -> r
        ApiResult.Offline -> ApiResult.Offline
    }
}

suspend fun apiNameFree(name: String): ApiResult<Boolean> {
    val reply = httpGet("https://leaderboard.example/api/v1/name?q=${formEncode(name)}") ?: return ApiResult.Offline
    val map = parseFields(reply)
    rememberClockOffset(map)
    // A reply without "free" is reported as Offline, not Fail. Only the exact value "1" counts as
    // free.
    val free = map["free"] ?: return ApiResult.Offline
    return ApiResult.Ok(free == "1")
}

suspend fun apiRename(id: LeaderboardIdentity, username: String): ApiResult<String> {
    val ts = signingTimestamp(clockOffset())
    val nonce = newNonce(Random)
    val sig = signRequest(canonicalRename(id.userId, username, ts, nonce), id.token)
    // On success the server's username is returned when present, otherwise the requested one.
    return when (val r = call("rename", listOf(
        "uid" to id.userId, "username" to username,
        "ts" to ts.toString(), "nonce" to nonce, "kid" to "1", "sig" to sig,
    ))) {
        is ApiResult.Ok -> ApiResult.Ok(r.value["username"] ?: username)
        is ApiResult.Fail -> r
        ApiResult.Offline -> ApiResult.Offline
    }
}

suspend fun apiSubmitScore(
    id: LeaderboardIdentity,
    score: PendingScore,
    appVersion: String = "",
): ApiResult<ScorePlace> {
    val ts = signingTimestamp(clockOffset())
    val nonce = newNonce(Random)
    // The signed string covers the same values as the fields below except "ver".
    val canonical = canonicalScore(
        id.userId, score.game, score.puzzleDay, score.seconds, score.hints, ts, nonce
    )
    return when (val r = call("score", listOf(
        "uid" to id.userId, "game" to score.game, "day" to score.puzzleDay.toString(),
        "sec" to score.seconds.toString(), "hints" to score.hints.toString(),
        "ts" to ts.toString(), "nonce" to nonce, "kid" to "1",
        "sig" to signRequest(canonical, id.token), "ver" to appVersion,
    ))) {
        is ApiResult.Ok -> {
            // Both numbers must parse as Int, or the reply is treated as bad_reply.
            val place = r.value["place"]?.toIntOrNull()
            val total = r.value["total"]?.toIntOrNull()
            if (place == null || total == null) ApiResult.Fail("bad_reply")
            else ApiResult.Ok(ScorePlace(place, total))
        }
        is ApiResult.Fail -> r
        ApiResult.Offline -> ApiResult.Offline
    }
}

suspend fun apiBoard(
    day: Long, uid: String, game: String = "sozkopir",
): ApiResult<Board> {
    // A random query value makes each board URL distinct.
    val cacheBust = Random.nextInt(0, Int.MAX_VALUE)
    val reply = httpGet("https://leaderboard.example/api/v1/board?game=$game&day=$day&uid=${formEncode(uid)}&_=$cacheBust")
        ?: return ApiResult.Offline
    // When the board cannot be parsed, the reply's "err" code is used, or bad_reply if it has
    // none.
    val board = parseBoard(reply)
        ?: return ApiResult.Fail(parseFields(reply)["err"] ?: "bad_reply")
    val map = parseFields(reply)
    // The clock offset is recorded only after the board parsed.
    rememberClockOffset(map)
    return ApiResult.Ok(board)
}

suspend fun apiForget(id: LeaderboardIdentity): ApiResult<Unit> {
    val ts = signingTimestamp(clockOffset())
    val nonce = newNonce(Random)
    val sig = signRequest(canonicalForget(id.userId, ts, nonce), id.token)
    return when (val r = call("forget", listOf(
        "uid" to id.userId, "ts" to ts.toString(),
        "nonce" to nonce, "kid" to "1", "sig" to sig,
    ))) {
        is ApiResult.Ok -> ApiResult.Ok(Unit)
        is ApiResult.Fail -> r
        ApiResult.Offline -> ApiResult.Offline
    }
}

/* ---- identity & pending-score persistence ----------------------------- */

suspend fun loadIdentity(): LeaderboardIdentity? = deserializeIdentity(persistLoad("lb.identity"))

suspend fun saveIdentity(id: LeaderboardIdentity) = persistSave("lb.identity", serializeIdentity(id))

/** The stable device binding, minted once and persisted. */
suspend fun deviceId(): String {
    // A stored id shorter than 16 characters is ignored, and a new one is minted and saved.
    persistLoad("lb.device")?.takeIf { it.length >= 16 }?.let { return it }
    return newDeviceId().also { persistSave("lb.device", it) }
}

/**
 * Attempts to submit any persisted pending score. Success and any server
 * failure clear the queue; only OFFLINE keeps it. Returns the place when a
 * score actually went through.
 */
suspend fun flushPendingScore(): ScorePlace? {
    // Without a pending score or a saved identity, nothing is sent and the queue is left as it is.
    val pending = deserializePending(persistLoad("lb.pending")) ?: return null
    val id = loadIdentity() ?: return null
    return when (val r = apiSubmitScore(id, pending)) {
        is ApiResult.Ok -> { persistSave("lb.pending", ""); r.value }
        is ApiResult.Fail -> { persistSave("lb.pending", ""); null } // definitive: drop
        // The pending entry stays stored, so a later flush retries the same score.
        ApiResult.Offline -> null
    }
}
