/*
 * Immutable record of one AT command step and its reply.
 */
package cz.ixlerel.obd.obd

data class AtStepResult(
    val command: String,
    val labelCs: String,
    val status: String,
    val raw: String,
    val text: List<String>,
)
