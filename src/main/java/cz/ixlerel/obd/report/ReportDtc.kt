/*
 * One trouble code for a report, kept with its bucket and raw hex.
 */
package cz.ixlerel.obd.report

data class ReportDtc(val code: String, val bucket: String, val rawHex: String)
