/*
 * Outcome of decoding DTC responses: completeness, no-fault flag, codes, and recorded issues.
 */
package cz.ixlerel.obd.obd

data class DtcDecodeResult(
    val complete: Boolean,
    val noFaultsReported: Boolean,
    val dtcs: List<DecodedDtc>,
    val issues: List<String>
)
