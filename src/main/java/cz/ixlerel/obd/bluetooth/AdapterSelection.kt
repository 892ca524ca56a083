package cz.ixlerel.obd.bluetooth

/**
 * The adapter chosen by [AdapterSelector] (null when none may be picked), why and from where.
 */
data class AdapterSelection(
    val candidate: AdapterCandidate?,
    val source: AdapterSelectionSource,
    val reasonCs: String,
)

enum class AdapterSelectionSource { REMEMBERED_BONDED, BONDED_OBD, DISCOVERED_OBD, MANUAL, NONE }
