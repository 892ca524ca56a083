package cz.ixlerel.obd.elm

/** Jedna zpráva od ECU. */
data class EcuMessage(
    val header: String?,        // hlavička zprávy, může chybět
    val service: Int,
    val pid: Int?,
    val payload: List<Int>,     // datové bajty
    val complete: Boolean,
)
