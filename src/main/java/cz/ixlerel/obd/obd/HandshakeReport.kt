package cz.ixlerel.obd.obd

/**
 * Lokální report handshaku: výsledek, evidence, jednotlivé kroky a zjištěné schopnosti.
 */
data class HandshakeReport(
    val outcome: String,
    val evidence: String,
    val steps: List<AtStepResult>,
    val capability: Capability
)
