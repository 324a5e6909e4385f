/*
 * Describes the running platform through a single read-only name.
 */
package kz.syranor.renvotia

interface Platform {
    val name: String
}
