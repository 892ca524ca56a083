package cz.ixlerel.obd.safety

/**
 * Permit to send one write command ([command]) to the car. Only [forClear] issues one.
 */
class WritePermit private constructor(val command: String) {
    companion object {
        /** Permit for mode 04, issued only from a gate that allowed the clear. */
        fun forClear(gate: ClearGateDecision): WritePermit {
            check(gate.allowed) { "Mazání není povoleno: ${gate.reasonsCs.joinToString("; ")}" }
            return WritePermit("04")
        }
    }
}
