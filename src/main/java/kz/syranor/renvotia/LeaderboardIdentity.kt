/*
 * Groups the user id, token and username passed to leaderboard loading.
 */
package kz.syranor.renvotia

data class LeaderboardIdentity(val userId: String, val token: String, val username: String)
