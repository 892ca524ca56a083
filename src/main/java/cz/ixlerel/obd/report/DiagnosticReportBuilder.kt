package cz.ixlerel.obd.report

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the JSON diagnostic report. The VIN is written only with consent; completeness says
 * plainly what is missing instead of claiming a full read.
 */
object DiagnosticReportBuilder {

    fun build(input: DiagnosticReportInput): ReportBuildResult {
        val issues = input.dtcIssues.distinct()
        val ecuResponded = input.adapter?.ecuResponded == true
        val notes = buildList {
            if (!input.dtcRead) add("Sken závad neproběhl.")
            if (!ecuResponded) add("ECU neodpověděla (0100) — data z vozu chybí.")
            issues.forEach { add("Čtení DTC: $it") }
            if (input.readinessRawHex == null) add("Readiness (0101) nebyl přečten.")
        }
        val completeness = when {
            notes.isEmpty() -> "COMPLETE"
            !input.dtcRead || !ecuResponded -> "INCOMPLETE"
            else -> "PARTIAL"
        }
        val json = JSONObject()
            .put("evidence", input.evidence)
            .put("generatedAt", input.generatedAt)
            .put("completeness", completeness)
            .put("completenessNotes", JSONArray(notes))
            .put("adapter", input.adapter?.let {
                JSONObject().put("identity", it.identity.orNull()).put("protocol", it.protocol.orNull())
                    .put("voltage", it.voltage.orNull()).put("ecuResponded", it.ecuResponded)
                    .put("verifiedOnHardwareAt", it.verifiedOnHardwareAt.orNull())
            }.orNull())
            .put("handshake", JSONArray(input.handshakeSteps.map {
                JSONObject().put("command", it.command).put("label", it.labelCs).put("status", it.status)
                    .put("raw", it.raw).put("text", JSONArray(it.text))
            }))
            .put("dtcRead", input.dtcRead)
            .put("dtcs", JSONArray(input.dtcs.map {
                JSONObject().put("code", it.code).put("bucket", it.bucket).put("rawHex", it.rawHex)
            }))
            .put("dtcIssues", JSONArray(issues))
            .put("freezeFrames", JSONArray(input.freezeFrames.map {
                JSONObject().put("pid", it.pid).put("frameNumber", it.frameNumber).put("rawHex", it.rawHex)
                    .put("value", it.decoded?.value.orNull()).put("unit", it.decoded?.unit.orNull())
                    .put("outcome", it.outcome)
            }))
            .put("live", JSONArray(input.live.map { series ->
                JSONObject().put("pid", series.pid).put("key", series.key).put("name", series.nameCs)
                    .put("unit", series.unit).put("validCount", series.validCount)
                    .put("effectiveHz", series.effectiveHz().orNull())
                    .put("min", series.minValid().orNull()).put("max", series.maxValid().orNull())
                    .put("samples", JSONArray(series.samples.map {
                        JSONObject().put("atMs", it.atMs).put("value", it.value.orNull()).put("valid", it.valid)
                            .put("rawHex", it.rawHex).put("outcome", it.outcome)
                    }))
            }))
            .put("readiness", JSONObject().put("rawHex", input.readinessRawHex.orNull()).put("note", input.readinessNote.orNull()))
            .put("snapshotId", input.snapshotId.orNull())
            .put("vinIncluded", input.vinConsent && input.vin != null)
        if (input.vinConsent && input.vin != null) json.put("vin", input.vin)
        val text = json.toString(2)
        val hash = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return ReportBuildResult(text, completeness, notes, input.evidence, hash)
    }

    /** Keeps a missing value in the JSON as null instead of dropping its key. */
    private fun Any?.orNull(): Any = this ?: JSONObject.NULL
}
