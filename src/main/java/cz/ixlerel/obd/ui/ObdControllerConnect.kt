package cz.ixlerel.obd.ui

import android.bluetooth.BluetoothDevice

import cz.ixlerel.obd.bluetooth.AdapterCandidate
import cz.ixlerel.obd.bluetooth.AdapterSelection
import cz.ixlerel.obd.bluetooth.AdapterSelectionSource

internal suspend fun ObdController.connect(device: BluetoothDevice) {
    // Reading device.name can throw without Bluetooth permission, so any failure yields a null
    // name. Treated as paired.
    val candidate = AdapterCandidate(
        address = device.address,
        name = runCatching { device.name }.getOrNull(),
        isPaired = true
    )
    // Recorded before connecting, so the selection stays set even if connectAndDiagnose fails.
    lastSelection = AdapterSelection(
        candidate = candidate,
        source = AdapterSelectionSource.MANUAL,
        reason = "Vybrán spárovaný adaptér ${candidate.displayName}."
    )
    connectAndDiagnose(candidate)
}
