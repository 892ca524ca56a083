package cz.ixlerel.obd.ui

import cz.ixlerel.obd.bluetooth.AdapterCandidate
import cz.ixlerel.obd.bluetooth.AdapterSelection
import cz.ixlerel.obd.bluetooth.AdapterSelectionSource

internal suspend fun ObdController.connectManual(candidate: AdapterCandidate) {
        // Stored before connectAndDiagnose runs, so lastSelection keeps this manual choice even
        // when connecting fails.
        lastSelection = AdapterSelection(
            candidate = candidate,
            source = AdapterSelectionSource.MANUAL,
            reason = "Ručně vybrán adaptér ${candidate.displayName}."
        )
        connectAndDiagnose(candidate)
    }
