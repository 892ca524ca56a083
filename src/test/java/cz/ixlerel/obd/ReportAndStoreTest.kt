/*
 * Checks how DiagnosticReportBuilder grades a report and what it puts into the JSON, and how
 * FileSnapshotStore saves and lists records through KeystoreSnapshotCipher. The report cases start
 * from one complete input and change a single field each. The store case writes two records into
 * the app's files dir and reads them back.
 */
package cz.ixlerel.obd

import cz.ixlerel.obd.data.FileSnapshotStore
import cz.ixlerel.obd.data.KeystoreSnapshotCipher
import cz.ixlerel.obd.data.SnapshotRecord
import cz.ixlerel.obd.report.DiagnosticReportBuilder
import cz.ixlerel.obd.report.DiagnosticReportInput
import cz.ixlerel.obd.report.ReportAdapterInfo
import cz.ixlerel.obd.report.ReportDtc
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The report's completeness, VIN consent and hash; the snapshot store through the cipher. */
@RunWith(RobolectricTestRunner::class)
class ReportAndStoreTest {

    /**
     * A full input: adapter info, DTCs read with one confirmed code, and readiness bytes present,
     * plus a VIN without consent to include it.
     */
    private val input = DiagnosticReportInput(
        "SIMULATED", "2026-12-01T10:00:00Z", ReportAdapterInfo("ELM327 v1.5", "CAN", 12.4, true, null),
        emptyList(), true, listOf(ReportDtc("P0299", "confirmed", "02 99")), emptyList(), emptyList(),
        emptyList(), "00 70 E5 00", null, "snap-1", "VF3IXLEREL0000001", vinConsent = false,
    )

    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun completenessSaysWhatIsMissing() {
        assertEquals("COMPLETE", DiagnosticReportBuilder.build(input).completeness)
        // Two identical issues make the report PARTIAL with a single note, so duplicates are
        // collapsed.
        val issues = DiagnosticReportBuilder.build(input.copy(dtcIssues = listOf("neúplná odpověď", "neúplná odpověď")))
        assertEquals("PARTIAL", issues.completeness)
        assertEquals(1, issues.notes.size)
        // Missing readiness only lowers the report to PARTIAL, while unread DTCs or no adapter
        // make it INCOMPLETE.
        assertEquals("PARTIAL", DiagnosticReportBuilder.build(input.copy(readinessRawHex = null)).completeness)
        assertEquals("INCOMPLETE", DiagnosticReportBuilder.build(input.copy(dtcRead = false)).completeness)
        assertEquals("INCOMPLETE", DiagnosticReportBuilder.build(input.copy(adapter = null)).completeness)
    }

    @Test
    fun vinOnlyWithConsentAndTheHashCoversTheContent() {
        val without = DiagnosticReportBuilder.build(input)
        assertFalse(without.json.contains("VF3IXLEREL"))
        val with = DiagnosticReportBuilder.build(input.copy(vinConsent = true))
        assertEquals("VF3IXLEREL0000001", JSONObject(with.json).getString("vin"))
        // The content hash is the lowercase hex SHA-256 of the exact JSON text, so adding the VIN
        // changes it.
        assertEquals(sha256(with.json), with.contentHash)
        assertNotEquals(without.contentHash, with.contentHash)
    }

    @Test
    fun snapshotsRoundTripEncryptedNewestFirst() {
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "snapshots")
        val store = FileSnapshotStore(dir, KeystoreSnapshotCipher())
        fun record(at: String) = SnapshotRecord(store.newId(), at, "READ_ONLY_OBSERVATION", "SIMULATED", true, "{\"dtc\":\"P0299\"}", "")
        val older = store.save(record("2026-12-01T10:00:00Z"))
        val newer = store.save(record("2026-12-01T11:00:00Z"))
        // The record's sha256 is taken over the plain JSON payload, not over the encrypted bytes.
        assertEquals(sha256("{\"dtc\":\"P0299\"}"), older.sha256)
        assertEquals(listOf(newer, older), store.list())
        // Files are read as ISO-8859-1, which maps every byte to one char, so the plaintext code
        // would be found anywhere in a file.
        dir.listFiles()!!.forEach { assertFalse(String(it.readBytes(), Charsets.ISO_8859_1).contains("P0299")) }
    }
}
