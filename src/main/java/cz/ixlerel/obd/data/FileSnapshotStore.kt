package cz.ixlerel.obd.data

import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/**
 * Snapshots as files in [dir], one a file, each encrypted through [cipher].
 */
class FileSnapshotStore(private val dir: File, private val cipher: KeystoreSnapshotCipher) {

    /** Starts with the time in milliseconds, so ids sort by creation. */
    fun newId(): String = "%013d-%s".format(System.currentTimeMillis(), UUID.randomUUID().toString().take(8))

    /** Stores the record with the SHA-256 of its payload and returns its metadata. */
    fun save(record: SnapshotRecord): SnapshotMeta {
        val sha = MessageDigest.getInstance("SHA-256").digest(record.payloadJson.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val json = JSONObject()
            .put("id", record.id).put("createdAt", record.createdAt).put("kind", record.kind)
            .put("evidence", record.evidence).put("complete", record.complete)
            .put("payloadJson", record.payloadJson).put("sha256", sha)
        dir.mkdirs()
        File(dir, "${record.id}$SUFFIX").writeBytes(cipher.encrypt(json.toString().toByteArray(Charsets.UTF_8)))
        return SnapshotMeta(record.id, record.createdAt, record.kind, record.evidence, record.complete, sha)
    }

    /** What is stored, read back through the cipher, newest first. */
    fun list(): List<SnapshotMeta> =
        (dir.listFiles { f -> f.name.endsWith(SUFFIX) } ?: emptyArray()).map { file ->
            val json = JSONObject(String(cipher.decrypt(file.readBytes()), Charsets.UTF_8))
            SnapshotMeta(
                json.getString("id"), json.getString("createdAt"), json.getString("kind"),
                json.getString("evidence"), json.getBoolean("complete"), json.getString("sha256")
            )
        }.sortedWith(compareByDescending<SnapshotMeta> { it.createdAt }.thenByDescending { it.id })

    private companion object {
        const val SUFFIX = ".snap"
    }
}
