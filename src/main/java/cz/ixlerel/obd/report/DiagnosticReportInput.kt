/*
 * Carries everything a diagnostic report is assembled from as one read-only value; the nullable
 * fields, such as adapter, readiness data, snapshot id and VIN, may be absent.
 */
package cz.ixlerel.obd.report

import cz.ixlerel.obd.obd.AtStepResult
import cz.ixlerel.obd.obd.FreezeFrameSample
import cz.ixlerel.obd.obd.LiveSeries

data class DiagnosticReportInput(
    val evidence: String,
    val generatedAt: String,
    val adapter: ReportAdapterInfo?,
    val handshakeSteps: List<AtStepResult>,
    val dtcRead: Boolean,
    val dtcs: List<ReportDtc>,
    val dtcIssues: List<String>,
    val freezeFrames: List<FreezeFrameSample>,
    val live: List<LiveSeries>,
    val readinessRawHex: String?,
    val readinessNote: String?,
    val snapshotId: String?,
    val vin: String?,
    val vinConsent: Boolean,
)
