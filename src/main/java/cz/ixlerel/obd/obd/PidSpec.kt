package cz.ixlerel.obd.obd

/**
 * One Service 01 formula of [PidCatalog]: data bytes read, rounding, physical range and decoder.
 */
data class PidSpec(
    val pid: Int,
    val key: String,
    val nameCs: String,
    val unit: String,
    val bytes: Int,
    val decimals: Int,
    val min: Double,
    val max: Double,
    val decode: (List<Int>) -> Double,
)
