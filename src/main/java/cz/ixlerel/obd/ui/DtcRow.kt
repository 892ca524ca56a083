/*
 * Holds one DTC code together with its bucket, its explanation and its raw hex text.
 */
package cz.ixlerel.obd.ui

import cz.ixlerel.obd.obd.DtcExplanation

data class DtcRow(
    val code: String,
    val bucket: String,
    val explanation: DtcExplanation,
    val rawHex: String
)
