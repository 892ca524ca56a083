package cz.ixlerel.obd.bluetooth

/**
 * Selects the best adapter strictly from the live bonded/discovered set of
 * [AdapterCandidate]s. Pure and deterministic → unit-testable.
 *
 * Priority order is fixed and auditable:
 *  1. The remembered MAC, but ONLY if it is still currently bonded.
 *     A forgotten / unpaired MAC is rejected silently.
 *  2. A bonded device whose name matches a known OBD/ELM327 marker.
 *  3. A discovered device whose name matches a known OBD/ELM327 marker (it will need pairing).
 *  4. [AdapterSelection] with `candidate = null` + a Czech reason — never an arbitrary pick.
 */
object AdapterSelector {

    /**
     * Case-insensitive substrings identifying ELM327-class adapters. Intentionally permissive
     * (covers generic clones like `ICAR`, `MINI ELM`, `SCANTOOL`); audio and input devices
     * are excluded by [DENY_MARKERS].
     */
    val KNOWN_OBD_NAME_MARKERS: List<String> = listOf(
        "OBD", "ELM327", "ELM 327", "ELM", "VLINK", "V-LINK", "VGATE", "V-GATE",
        "KONNWEI", "VIECAR", "VEEPEAK", "BAFX", "OBDLINK", "OBDII", "OBD2",
        "SCANTOOL", "ICAR", "MINI ELM"
    )

    /** Name markers of devices that are never treated as OBD adapters. */
    private val DENY_MARKERS: List<String> = listOf(
        "PHONE", "HEADSET", "AUDIO", "SPEAKER", "KEYBOARD", "MOUSE", "WATCH", "TV", "CAR KIT"
    )

    /** True when [name] looks like an ELM327/OBD adapter (and not an audio/IO device). */
    fun isKnownObdName(name: String?): Boolean {
        if (name == null) return false
        // All markers are uppercase, so uppercasing makes matching case-insensitive. Trimming
        // first makes a whitespace-only name count as empty.
        val upper = name.trim().uppercase()
        if (upper.isEmpty()) return false
        // Deny markers are checked first and win. A name containing both kinds, such as "OBD
        // AUDIO", is rejected.
        if (DENY_MARKERS.any { upper.contains(it) }) return false
        return KNOWN_OBD_NAME_MARKERS.any { upper.contains(it) }
    }

    /**
     * Chooses an adapter for auto-connect.
     *
     * @param rememberedAddress the MAC we last connected to, or null.
     * @param candidates the live merged scan+bonded list.
     */
    fun select(rememberedAddress: String?, candidates: List<AdapterCandidate>): AdapterSelection {
        // 1. Remembered MAC must be bonded RIGHT NOW.
        val remembered = rememberedAddress
            ?.takeIf { it.isNotBlank() }
            ?.let { mac -> candidates.firstOrNull { it.bonded && it.address.equals(mac, ignoreCase = true) } }
        // Only a bonded match is taken here. A remembered MAC that is only discovered falls
        // through to the name-based steps.
        if (remembered != null) {
            return AdapterSelection(
                candidate = remembered,
                source = AdapterSelectionSource.REMEMBERED_BONDED,
                reasonCs = "Použit zapamatovaný spárovaný adaptér ${remembered.displayName}."
            )
        }

        // 2. Any bonded device that looks like an OBD/ELM327 adapter.
        val bondedObd = candidates
            .filter { it.bonded && isKnownObdName(it.name) }
            .sortedWith(compareBy({ it.name?.lowercase() ?: "" }, { it.address }))
            .firstOrNull()
        // Sorting by name and then address makes the pick independent of input order. A null name
        // sorts as "" and comes first.
        if (bondedObd != null) {
            return AdapterSelection(
                candidate = bondedObd,
                source = AdapterSelectionSource.BONDED_OBD,
                reasonCs = "Vybrán spárovaný OBD adaptér ${bondedObd.displayName}."
            )
        }

        // 3. A freshly discovered OBD-like adapter (needs Android pairing first).
        val discoveredObd = candidates
            .filter { !it.bonded && isKnownObdName(it.name) }
            .sortedWith(compareBy({ it.name?.lowercase() ?: "" }, { it.address }))
            .firstOrNull()
        if (discoveredObd != null) {
            return AdapterSelection(
                candidate = discoveredObd,
                source = AdapterSelectionSource.DISCOVERED_OBD,
                reasonCs = "Nalezen OBD adaptér ${discoveredObd.displayName} — Android vyžádá systémové párování."
            )
        }

        // 4. Nothing safe to pick → never guess.
        val reason = when {
            // This check runs before the empty check. So an empty list with a remembered address
            // still gives the remembered-adapter message. It matches bonded and discovered
            // candidates alike.
            rememberedAddress != null && candidates.none { it.address.equals(rememberedAddress, ignoreCase = true) } ->
                "Zapamatovaný adaptér není spárovaný ani nalezený. Spárujte ho v nastavení Bluetooth nebo vyberte ručně."
            candidates.isEmpty() ->
                "Nebyl nalezen žádný adaptér. Zapněte Bluetooth a zapalování, pak hledejte znovu."
            else ->
                "Nalezená zařízení nemají známý OBD název — automaticky se nepřipojují. Vyberte adaptér ručně."
        }
        // A null candidate signals that the caller must offer a manual choice.
        return AdapterSelection(candidate = null, source = AdapterSelectionSource.NONE, reasonCs = reason)
    }

    /**
     * The manual picker list: deduplicated by MAC (case-insensitive), bonded devices first,
     * then discovered, each group sorted by name.
     */
    fun manualChoices(candidates: List<AdapterCandidate>): List<AdapterCandidate> =
        candidates.distinctBy { it.address.uppercase() }.sortedWith(
            compareByDescending<AdapterCandidate> { it.bonded }
                .thenBy { it.name?.lowercase() ?: "" }
        )

    /**
     * Masks a MAC for display/logging: keeps the middle octets, hides the endpoints
     * (`**:**:AA:BB:**:**`). Anything that is not six octets becomes `**:**`.
     */
    fun maskMac(mac: String): String {
        // For example, "00:11:22:33:44:55" becomes "**:**:22:33:**:**". Dash-separated or
        // truncated input does not split into six parts, so it becomes "**:**".
        val parts = mac.split(":")
        if (parts.size != 6) return "**:**"
        return "**:**:${parts[2]}:${parts[3]}:**:**"
    }
}
