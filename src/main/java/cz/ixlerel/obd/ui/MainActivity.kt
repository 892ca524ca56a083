package cz.ixlerel.obd.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import cz.ixlerel.obd.R

/**
 * The app's start: one screen that reads [ObdController]'s state and offers every job.
 */
class MainActivity : ComponentActivity() {

    lateinit var controller: ObdController
        private set

    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Tries again once the user has granted the Bluetooth permissions.
        if (controller.hasBluetoothPermissions()) controller.autoConnect()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller = ObdController(lifecycleScope, this)
        setContent { MaterialTheme { Surface { ObdScreen(controller) } } }
        controller.autoConnect()
        if (!controller.hasBluetoothPermissions()) {
            permissionRequest.launch(controller.requiredBluetoothPermissions().toTypedArray())
        }
    }
}

/** Phrase the user types to confirm a fault clear. */
const val CLEAR_CONFIRMATION = "SMAZAT"

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ObdScreen(c: ObdController) {
    var confirmation by remember { mutableStateOf("") }
    val confirmed = confirmation.trim() == CLEAR_CONFIRMATION
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.brand_mark), contentDescription = null, modifier = Modifier.size(40.dp))
            Text(stringResource(R.string.app_name), Modifier.padding(start = 8.dp), style = MaterialTheme.typography.headlineSmall)
        }
        Section("Připojení")
        Text("${c.autoStatus.phase}: ${c.autoStatus.messageCs}")
        Text("Stav: ${c.connectionState} · evidence ${c.evidenceLabel()}${if (c.busy) " · pracuji…" else ""}")
        c.adapterLabel?.let { Text("Adaptér: $it") }
        c.lastSelection?.let { Text("Výběr: ${it.source} — ${it.reasonCs}") }
        Text("Zapamatovaný adaptér: ${c.preferredAdapterLabel() ?: "žádný"}")
        c.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        FlowRow {
            Action("Připojit automaticky") { c.autoConnect() }
            Action("Hledat znovu") { c.retryAutoConnect() }
            Action("Simulátor") { c.connectSimulated() }
            Action("Odpojit") { c.disconnect() }
            Action("Zapomenout adaptér") { c.forgetPreferredAdapter() }
        }
        if (c.autoStatus.offerManualChoice) {
            Text("Vyberte adaptér ručně:")
            c.manualCandidates.forEach { candidate ->
                OutlinedButton(onClick = { c.connectManual(candidate) }) {
                    Text("${candidate.displayName}${if (candidate.bonded) " (spárovaný)" else ""}")
                }
            }
        }
        c.handshake?.let { h ->
            Section("Handshake: ${h.outcome}")
            h.steps.forEach { Text("${it.command} · ${it.labelCs}: ${it.status}") }
            val cap = h.capability
            Text("Identita: ${cap.adapterIdentity ?: "-"} · protokol: ${cap.protocol ?: "-"} · napětí: ${cap.voltage?.let { "$it V" } ?: "-"}")
            cap.notes.forEach { Text(it) }
        }

        Section("Diagnostika (read-only)")
        FlowRow {
            Action("Sken závad") { c.scan() }
            Action("Živá data") { c.readLiveOnce() }
            Action("Spustit záznam") { c.startLiveRecording() }
            Action("Zastavit záznam") { c.stopLiveRecording() }
            Action("Číst VIN") { c.readVin() }
        }
        c.noFaultsReported?.let { Text(if (it) "Žádné potvrzené závady nejsou hlášeny." else "Potvrzené závady hlášeny.") }
        c.dtcRows.forEach { row ->
            Text("${row.code} [${row.bucket}] raw ${row.rawHex}", fontWeight = FontWeight.Bold)
            Text(row.explanation.descriptionCs)
        }
        c.dtcNotes.forEach { Text("Pozn.: $it") }
        if (c.freezeFrames.isNotEmpty()) Text("Freeze frame:")
        c.freezeFrames.forEach { f ->
            Text("PID %02X: %s (%s)".format(f.pid, f.decoded?.value?.let { "${number(it)} ${f.decoded.unit}" } ?: "-", f.outcome))
        }
        c.readinessHex?.let { Text("Readiness: $it") }
        c.liveReadings.forEach { r -> Text("${r.nameCs}: ${r.value?.let { "${number(it)} ${r.unit}" } ?: "Nedostupné"}") }
        c.liveCapture?.let { cap ->
            Text("Záznam: ${cap.requests} dotazů, ${cap.timeouts} bez odpovědi${if (cap.aborted) ", přerušen" else ""}")
            cap.series.forEach { s ->
                Text("${s.nameCs}: ${s.validCount}/${s.samples.size} platných, " +
                    "${s.effectiveHz()?.let { "%.2f Hz".format(it) } ?: "méně než 2 vzorky"}, " +
                    "min ${s.minValid()?.let(::number) ?: "-"}, max ${s.maxValid()?.let(::number) ?: "-"} ${s.unit}")
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = c.vinConsent, onCheckedChange = { c.vinConsent = it })
            Text("Souhlasím se zahrnutím VIN do reportu")
        }
        c.vinRaw?.let { Text("VIN: ${c.maskVin(it)}") }

        Section("Report")
        FlowRow {
            Action("Export JSON") { c.exportJson() }
            Action("Export PDF") { c.exportPdf() }
        }
        c.report?.let { r -> Text("Úplnost: ${r.completeness}"); r.notes.forEach { Text(" - $it") } }
        c.snapshotId?.let { Text("Snapshot: $it") }
        c.reportPath?.let { Text("Soubor: $it") }

        Section("Mazání závad")
        OutlinedTextField(confirmation, { confirmation = it }, Modifier.fillMaxWidth(),
            label = { Text("Pro potvrzení napište $CLEAR_CONFIRMATION") })
        val gate = c.gatePreview(confirmed)
        Text(if (gate.allowed) "Brána splněna — mazání je povoleno." else "Mazání blokováno:")
        gate.reasonsCs.forEach { Text(" - $it") }
        Action("Smazat závady") { c.clear(confirmed) }
        c.verification?.let { Text("Výsledek mazání: ${it.outcome} — ${it.note}") }

        Section("Uložené snapshoty (${c.snapshots.size})")
        c.snapshots.forEach { Text("${it.createdAt} · ${it.id} · ${it.evidence}${if (it.complete) " · úplný" else ""}") }
        Section("Log")
        c.log.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun Section(title: String) {
    Spacer(Modifier.height(12.dp))
    HorizontalDivider()
    Text(title, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun Action(label: String, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.padding(end = 6.dp)) { Text(label) }
}

/** 1726.0 is shown as 1726, other values as they are. */
private fun number(value: Double): String = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
