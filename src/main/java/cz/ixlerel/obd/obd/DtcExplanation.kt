/*
 * Holds a trouble code's description, causes, checks and catalog version.
 */
package cz.ixlerel.obd.obd

data class DtcExplanation(
    val code: String,
    val known: Boolean,
    val descriptionCs: String,
    val causesCs: List<String>,
    val checksCs: List<String>,
    val catalogVersion: String,
)
