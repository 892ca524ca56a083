package cz.ixlerel.obd.bluetooth

/**
 * What the UI shows of the auto-connect flow: the phase with its Czech message.
 */
data class AutoConnectStatus(
    val phase: AutoConnectPhase,
    val messageCs: String,
    val deviceName: String? = null,
    val needsAction: Boolean = false,
    val offerManualChoice: Boolean = false,
    val connected: Boolean = false,
) {
    companion object {
        fun idle() = AutoConnectStatus(AutoConnectPhase.IDLE, "Připraveno.")
    }
}
