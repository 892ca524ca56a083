/*
 * Immutable record of one parsed reply, pairing the raw text with its status, ECU messages, notes
 * and parsing flags.
 */
package cz.ixlerel.obd.elm

data class ParsedResponse(
    val request: String,
    val raw: String,
    val status: ParseStatus,
    val messages: List<EcuMessage>,
    val text: List<String>,
    val notes: List<String>,
    val hadHeaders: Boolean,
    val echoRemoved: Boolean,
    val promptSeen: Boolean,
    val multiFrameMessages: Int
)
