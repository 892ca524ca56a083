package cz.ixlerel.obd.safety

/**
 * Read-only guard: every command passes here before it is written to the transport.
 */
object ReadOnlyGuard {

    /** Adapter commands of the handshake; they configure the ELM327 and reach no ECU. */
    private val HANDSHAKE_AT = setOf("ATZ", "ATI", "ATE0", "ATL0", "ATS0", "ATH1", "ATSP0", "ATDP", "ATDPN", "ATRV")

    /** OBD services that only read: live data, freeze frame, DTC sets, vehicle info. */
    private val READ_SERVICES = setOf("01", "02", "03", "07", "09", "0A")

    /** Minimum battery voltage for a clear. */
    const val MIN_CLEAR_VOLTAGE = 12.0

    /** Throws [SecurityException] for anything that is neither a read nor a permitted mode 04. */
    fun assertAllowed(command: String, permit: WritePermit?) {
        val c = command.replace(Regex("\\s+"), "").uppercase()
        if (c in HANDSHAKE_AT || c.take(2) in READ_SERVICES) return
        if (c == "04" && permit?.command == "04") return
        throw SecurityException("Příkaz $c blokován read-only režimem.")
    }

    fun evaluateClearGate(p: ClearPreconditions): ClearGateDecision {
        val reasons = buildList {
            if (!p.connected) add("Adaptér není připojen.")
            if (!p.ecuResponded) add("ECU neodpověděla (0100).")
            if (!p.explicitConfirmationTyped) add("Chybí výslovné potvrzení napsané uživatelem.")
            if (p.preClearSnapshotId.isNullOrBlank()) add("Chybí před-zákrokový snapshot.")
            if (!p.preClearReportAvailable) add("Chybí před-zákrokový report.")
            val v = p.batteryVoltage
            if (v == null) add("Napětí baterie není známé.")
            else if (v < MIN_CLEAR_VOLTAGE) add("Napětí baterie $v V je pod $MIN_CLEAR_VOLTAGE V.")
            if (!p.userAccepted) add("Uživatel nepřijal podmínky mazání.")
        }
        return ClearGateDecision(allowed = reasons.isEmpty(), reasonsCs = reasons)
    }
}
