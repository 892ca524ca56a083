/*
 * Immutable decoded code plus its raw hex, where statusByte defaults to null when omitted.
 */
package cz.ixlerel.obd.obd

data class DecodedDtc(
    val code: String,
    val system: Char,
    val rawHex: String,
    val statusByte: Int? = null,
)
