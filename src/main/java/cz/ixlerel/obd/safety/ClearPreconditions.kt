package cz.ixlerel.obd.safety

/**
 * Everything the clear gate checks before mode 04 may be sent. No raw VIN here.
 */
data class ClearPreconditions(
    val connected: Boolean,
    val ecuResponded: Boolean,
    val explicitConfirmationTyped: Boolean,
    val preClearSnapshotId: String?,
    val preClearReportAvailable: Boolean,
    val batteryVoltage: Double?,
    val userAccepted: Boolean,
)
