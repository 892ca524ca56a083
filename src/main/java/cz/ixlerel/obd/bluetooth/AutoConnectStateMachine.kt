package cz.ixlerel.obd.bluetooth

/**
 * Deterministic adapter auto-connect machine.
 *
 * Pure Kotlin — no Android types — so it is fully unit-testable. It owns two guarantees:
 *
 *  1. STATES — every observable step maps to an [AutoConnectPhase], surfaced to the UI as a
 *     Czech [AutoConnectStatus] instead of a silent spinner.
 *  2. BOUNDED RETRY — at most [maxAttempts] connect attempts; never an infinite loop.
 */
class AutoConnectStateMachine(private val maxAttempts: Int = 2) {
    /**
     * Always the status from the last transition. Any phase may follow any other, because
     * transition does not check the current phase.
     */
    var status: AutoConnectStatus = AutoConnectStatus.idle()
        private set
    /**
     * Changed only by beginAttempt and resetAttempts. Phase transitions never touch it.
     */
    var attempts: Int = 0
        private set

    fun onPermissionMissing(): AutoConnectStatus = transition(
        AutoConnectStatus(
            phase = AutoConnectPhase.NEEDS_PERMISSION,
            messageCs = "Aplikace potřebuje oprávnění Bluetooth (BLUETOOTH_SCAN/CONNECT). Android je musí schválit vy.",
            needsAction = true
        )
    )

    fun onBluetoothOff(): AutoConnectStatus = transition(
        AutoConnectStatus(
            phase = AutoConnectPhase.BLUETOOTH_OFF,
            messageCs = "Bluetooth je vypnutý. Zapněte ho a zkuste hledat znovu.",
            needsAction = true
        )
    )

    fun onSearching(detail: String = "Hledám OBD/ELM327 adaptér…"): AutoConnectStatus =
        transition(AutoConnectStatus(phase = AutoConnectPhase.SEARCHING, messageCs = detail))

    /**
     * Manual choice is offered exactly when the selector found no candidate.
     */
    fun onSelecting(selection: AdapterSelection): AutoConnectStatus = transition(
        AutoConnectStatus(
            phase = AutoConnectPhase.SELECTING,
            messageCs = selection.reasonCs,
            deviceName = selection.candidate?.displayName,
            offerManualChoice = selection.candidate == null
        )
    )

    fun onConnecting(label: String): AutoConnectStatus = transition(
        AutoConnectStatus(
            phase = AutoConnectPhase.CONNECTING,
            messageCs = "Připojuji SPP/RFCOMM k $label…",
            deviceName = label
        )
    )

    fun onHandshake(label: String): AutoConnectStatus = transition(
        AutoConnectStatus(
            phase = AutoConnectPhase.HANDSHAKE,
            messageCs = "Adaptér odpovídá, ověřuji odpověď řídící jednotky (0100)…",
            deviceName = label
        )
    )

    /**
     * The adapter answered, but the ECU did not answer service 01 PID 0100. Diagnostics
     * do not start; this is treated as a soft, non-crash state.
     */
    fun onEcuNotResponding(label: String, note: String?): AutoConnectStatus = transition(
        AutoConnectStatus(
            phase = AutoConnectPhase.ECU_NOT_RESPONDING,
            messageCs = buildString {
                append("Adaptér $label odpovídá, ale řídící jednotka nevrátila data (0100). ")
                append("Zkontrolujte zapalování, zapojení do OBD zásuvky a protokol. ")
                append("Diagnostika se nespustí, dokud ECU neodpoví.")
                // The note is added in parentheses only when non-null. An empty note still appends
                // "()".
                if (note != null) append(" (").append(note).append(")")
            },
            deviceName = label,
            needsAction = true
        )
    )

    /**
     * DIAGNOSING and READY are the only phases that report connected = true.
     */
    fun onDiagnosing(label: String): AutoConnectStatus = transition(
        AutoConnectStatus(
            phase = AutoConnectPhase.DIAGNOSING,
            messageCs = "ECU odpověděla — načítám závady, freeze frame a živá data (read-only)…",
            deviceName = label,
            connected = true
        )
    )

    fun onReady(label: String): AutoConnectStatus = transition(
        AutoConnectStatus(
            phase = AutoConnectPhase.READY,
            messageCs = "Diagnostika dokončena. Data jsou read-only; mazání závad je vždy ruční a potvrzené.",
            deviceName = label,
            connected = true
        )
    )

    fun onNoAdapter(reason: String): AutoConnectStatus = transition(
        AutoConnectStatus(
            phase = AutoConnectPhase.NO_ADAPTER,
            messageCs = reason,
            needsAction = true,
            offerManualChoice = true
        )
    )

    /**
     * Evaluated at call time. With maxAttempts = 2, after two beginAttempt calls attempts is 2, so
     * needsAction becomes false, while the manual choice stays offered.
     */
    fun onError(message: String): AutoConnectStatus = transition(
        AutoConnectStatus(
            phase = AutoConnectPhase.ERROR,
            messageCs = message,
            needsAction = attempts < maxAttempts,
            offerManualChoice = true
        )
    )

    fun onIdle(detail: String = "Připraveno."): AutoConnectStatus =
        transition(AutoConnectStatus(phase = AutoConnectPhase.IDLE, messageCs = detail))

    /** Registers an attempt; returns false once the retry budget is exhausted. */
    fun beginAttempt(): Boolean {
        // With maxAttempts = 2, successive calls return true, true, then false. With maxAttempts
        // of 0 or less, no attempt ever starts.
        if (attempts >= maxAttempts) return false
        attempts += 1
        return true
    }

    /** Clears the retry budget. */
    fun resetAttempts() {
        // Only the counter is reset; the current status is left as it is.
        attempts = 0
    }

    /** True while the attempt budget is not yet exhausted. */
    fun canAutoRetry(): Boolean = attempts < maxAttempts

    private fun transition(next: AutoConnectStatus): AutoConnectStatus {
        status = next
        return next
    }
}
