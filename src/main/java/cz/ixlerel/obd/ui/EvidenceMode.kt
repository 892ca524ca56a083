/*
 * Names three evidence modes: none, simulated, or taken from a real vehicle.
 */
package cz.ixlerel.obd.ui

enum class EvidenceMode {
    NONE,
    SIMULATED,
    REAL_VEHICLE
}
