/*
 * Catalog row: code, Czech texts, and a low/medium/high severity string.
 */
package cz.ixlerel.obd.obd

data class DtcCatalogEntry(
    val code: String,
    val descriptionCs: String,
    val causesCs: List<String>,
    val checksCs: List<String>,
    val severity: String // low/medium/high
)
