/*
 * Immutable capability summary where identity, protocol and voltage may be null and supported PIDs
 * are plain Ints.
 */
package cz.ixlerel.obd.obd

data class Capability(
    val adapterIdentity: String?,
    val protocol: String?,
    val voltage: Double?,
    val ecuResponded: Boolean,
    val supportedPids: List<Int>,
    val notes: List<String>,
)
