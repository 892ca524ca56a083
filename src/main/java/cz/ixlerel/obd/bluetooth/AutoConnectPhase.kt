package cz.ixlerel.obd.bluetooth

/** Lifecycle phase of the adapter auto-connect flow. */
enum class AutoConnectPhase {
    /** Nothing attempted yet. */
    IDLE,
    /** A required Bluetooth runtime permission is missing — user must grant it. */
    NEEDS_PERMISSION,
    /** System Bluetooth (radio) is switched off. */
    BLUETOOTH_OFF,
    /** Scanning for bonded/discovered adapters. */
    SEARCHING,
    /** An adapter was chosen (or none could be chosen and the user must pick one). */
    SELECTING,
    /** Opening the SPP/RFCOMM socket. */
    CONNECTING,
    /** The adapter answers; verifying the ECU response to 0100. */
    HANDSHAKE,
    /**
     * The adapter answered but the vehicle ECU is not answering service 01 PID 0100
     * (supported-PID query). This is NOT a crash.
     */
    ECU_NOT_RESPONDING,
    /** ECU is responding; reading diagnostic report. */
    DIAGNOSING,
    /** Diagnostics complete — data ready. */
    READY,
    /** No adapter could be found or chosen. */
    NO_ADAPTER,
    /** A connection or diagnostic error. */
    ERROR
}
