/*
 * A full snapshot: the same fields as SnapshotMeta plus the payload JSON string.
 */
package cz.ixlerel.obd.data

data class SnapshotRecord(
    val id: String,
    val createdAt: String,
    val kind: String,
    val evidence: String,
    val complete: Boolean,
    val payloadJson: String,
    val sha256: String,
)
