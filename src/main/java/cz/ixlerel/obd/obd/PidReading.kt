package cz.ixlerel.obd.obd

/** Výsledek jednoho dekódovaného PIDu. */
data class PidReading(
    val pid: Int,
    val key: String,
    val nameCs: String,
    val unit: String,
    val value: Double?,
    val valid: Boolean,
    val rawHex: String,
    val reason: String? = null,
)
