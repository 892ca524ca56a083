/*
 * Adapter details for a report, where every field except ecuResponded may be null.
 */
package cz.ixlerel.obd.report

data class ReportAdapterInfo(
    val identity: String?,
    val protocol: String?,
    val voltage: Double?,
    val ecuResponded: Boolean,
    val verifiedOnHardwareAt: String?,
)
