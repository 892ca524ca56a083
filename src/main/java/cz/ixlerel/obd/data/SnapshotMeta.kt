/*
 * Holds a snapshot's fields and hash only; unlike SnapshotRecord, it has no payload JSON.
 */
package cz.ixlerel.obd.data

data class SnapshotMeta(
    val id: String,
    val createdAt: String,
    val kind: String,
    val evidence: String,
    val complete: Boolean,
    val sha256: String,
)
