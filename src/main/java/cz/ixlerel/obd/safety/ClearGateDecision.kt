package cz.ixlerel.obd.safety

/**
 * Outcome of the clear gate; [reasonsCs] lists every unmet precondition, empty when allowed.
 */
data class ClearGateDecision(
    val allowed: Boolean,
    val reasonsCs: List<String>,
)
