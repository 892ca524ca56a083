/*
 * Output of building a report: its JSON together with summary fields and a hash.
 */
package cz.ixlerel.obd.report

data class ReportBuildResult(
    val json: String,
    val completeness: String,
    val notes: List<String>,
    val evidence: String,
    val contentHash: String,
)
