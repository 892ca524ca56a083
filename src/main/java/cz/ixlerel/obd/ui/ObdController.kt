/*
 * Holds the observable state of one OBD-II diagnostic session and runs the adapter actions the UI
 * asks for: automatic or manual Bluetooth connection, simulated connection, read-only scan, live
 * data, VIN, report export and DTC clearing. Public fields are Compose snapshot state that the UI
 * reads, and suspend work runs in coroutines launched on the supplied scope. A connection goes
 * autoConnect → runAutoSequence → connectAndDiagnose → connectInternal → runFullReadOnlyScan, and
 * each step publishes a status from AutoConnectStateMachine into autoStatus. The shared session
 * and the beforeClear DTC sets gate later calls: scans, live reads and VIN need a session, while
 * exports and clearing need a finished scan.
 */
package cz.ixlerel.obd.ui

import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cz.ixlerel.obd.bluetooth.AdapterCandidate
import cz.ixlerel.obd.bluetooth.AdapterPreferences
import cz.ixlerel.obd.bluetooth.AdapterSelection
import cz.ixlerel.obd.bluetooth.AdapterSelectionSource
import cz.ixlerel.obd.bluetooth.AdapterSelector
import cz.ixlerel.obd.bluetooth.AutoConnectPhase
import cz.ixlerel.obd.bluetooth.AutoConnectStateMachine
import cz.ixlerel.obd.bluetooth.AutoConnectStatus
import cz.ixlerel.obd.bluetooth.BluetoothDiscovery
import cz.ixlerel.obd.data.FileSnapshotStore
import cz.ixlerel.obd.data.KeystoreSnapshotCipher
import cz.ixlerel.obd.data.SnapshotMeta
import cz.ixlerel.obd.data.SnapshotRecord
import cz.ixlerel.obd.elm.ElmSession
import cz.ixlerel.obd.obd.ClearWorkflow
import cz.ixlerel.obd.obd.DtcCatalog
import cz.ixlerel.obd.obd.FreezeFrameReader
import cz.ixlerel.obd.obd.FreezeFrameSample
import cz.ixlerel.obd.obd.Handshake
import cz.ixlerel.obd.obd.HandshakeReport
import cz.ixlerel.obd.obd.LiveCapture
import cz.ixlerel.obd.obd.LiveSampler
import cz.ixlerel.obd.obd.PidCatalog
import cz.ixlerel.obd.obd.PidReading
import cz.ixlerel.obd.report.DiagnosticReportBuilder
import cz.ixlerel.obd.report.DiagnosticReportInput
import cz.ixlerel.obd.report.PdfExporter
import cz.ixlerel.obd.report.ReportAdapterInfo
import cz.ixlerel.obd.report.ReportBuildResult
import cz.ixlerel.obd.report.ReportDtc
import cz.ixlerel.obd.safety.ClearGateDecision
import cz.ixlerel.obd.safety.ClearPreconditions
import cz.ixlerel.obd.safety.ReadOnlyGuard
import cz.ixlerel.obd.transport.BluetoothSppTransport
import cz.ixlerel.obd.transport.SimulatedTransport
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Řadič stavu aplikace. Bezpečnostní logika nepatří do UI – deleguje na [ReadOnlyGuard]
 * a [ClearWorkflow].
 */
class ObdController(
    private val scope: CoroutineScope,
    private val context: Context,
    private val store: FileSnapshotStore =
        FileSnapshotStore(File(context.filesDir, "snapshots"), KeystoreSnapshotCipher()),
    private val discovery: BluetoothDiscovery = BluetoothDiscovery(context),
    private val preferences: AdapterPreferences = AdapterPreferences(context)
) {

    companion object {
        /**
         * Mode 01 PIDs polled for live data, in request order; readLiveReadings sends one request
         * per entry, so the list length sets how many requests one live read costs.
         */
        val LIVE_PIDS = listOf(0x0C, 0x0D, 0x05, 0x04, 0x0B, 0x10)
    }

    /**
     * connectInternal moves this through CONNECTING and INITIALIZING to CONNECTED or ERROR;
     * preconditions counts only CONNECTED as connected.
     */
    var connectionState by mutableStateOf(ConnectionState.DISCONNECTED)
    /**
     * Set when a transport is opened and reset to NONE on disconnect; evidenceLabel derives the
     * report's evidence label from it.
     */
    var mode by mutableStateOf(EvidenceMode.NONE)
    var adapterLabel by mutableStateOf<String?>(null)
    /**
     * Result of Handshake.run for the current session; ecuResponded, preconditions and buildReport
     * all read its capability, so while it is null none of them see an ECU.
     */
    var handshake by mutableStateOf<HandshakeReport?>(null)

    var dtcRows by mutableStateOf<List<DtcRow>>(emptyList())
    /**
     * Null until a scan finishes; taken only from the confirmed set, not from pending or
     * permanent.
     */
    var noFaultsReported by mutableStateOf<Boolean?>(null)
    /**
     * Distinct issue notes from the confirmed, pending and permanent reads combined.
     */
    var dtcNotes by mutableStateOf<List<String>>(emptyList())

    var freezeFrames by mutableStateOf<List<FreezeFrameSample>>(emptyList())
    var liveCapture by mutableStateOf<LiveCapture?>(null)
    /**
     * After a scan or readLiveOnce, holds exactly one entry per LIVE_PIDS element, with
     * placeholders for PIDs that did not answer.
     */
    var liveReadings by mutableStateOf<List<PidReading>>(emptyList())

    /**
     * Outcome of the last ClearWorkflow run; the re-scan that starts inside clear resets it to
     * null when it begins.
     */
    var verification by mutableStateOf<ClearWorkflow.Verification?>(null)
    /**
     * Cleared when a scan starts and set only after that scan has saved its snapshot;
     * preconditions passes its presence as preClearReportAvailable.
     */
    var report by mutableStateOf<ReportBuildResult?>(null)
    /**
     * Set by the exports and reset to null after each successful scan.
     */
    var reportPath by mutableStateOf<String?>(null)
    var snapshots by mutableStateOf<List<SnapshotMeta>>(emptyList())

    /**
     * Unmasked VIN text; it reaches the report only through buildReport, together with vinConsent.
     */
    var vinRaw by mutableStateOf<String?>(null)
    var vinConsent by mutableStateOf(false)

    /**
     * Readiness bytes from 0101 after the service and PID bytes, as space-separated hex, or null
     * when no valid reply arrived.
     */
    var readinessHex by mutableStateOf<String?>(null)

    /**
     * Set to true at the start of each launched operation and back to false in its finally block.
     */
    var busy by mutableStateOf(false)
    var message by mutableStateOf<String?>(null)
    /**
     * Id of the snapshot saved by the last successful scan; preconditions passes it as
     * preClearSnapshotId.
     */
    var snapshotId by mutableStateOf<String?>(null)

    /**
     * Human-readable event lines; this class only ever appends to it.
     */
    val log = mutableStateListOf<String>()

    // --- Autokonektivita (Bluetooth Classic, bezpečné základní čtení) ---
    private val stateMachine = AutoConnectStateMachine()
    /**
     * Written only through publish, so every change comes from the state machine or a copy of the
     * current status.
     */
    var autoStatus by mutableStateOf(AutoConnectStatus.idle())
        private set
    /**
     * Refreshed on each automatic sequence from the candidates found, for the manual picker.
     */
    var manualCandidates by mutableStateOf<List<AdapterCandidate>>(emptyList())
        private set
    /**
     * The adapter choice and its reason from the latest automatic, manual or bonded-device
     * connect.
     */
    var lastSelection by mutableStateOf<AdapterSelection?>(null)
        private set

    /**
     * Current adapter session; the old one is closed before a new connect replaces it, and it is
     * set to null on disconnect.
     */
    private var session: ElmSession? = null
    /**
     * DTC sets from the latest scan; they are the baseline passed to ClearWorkflow.run and the
     * marker that exports and clear check for a finished scan.
     */
    private var beforeClear: ClearWorkflow.DtcSets? = null
    /**
     * Live recording coroutine; startLiveRecording replaces it, stopLiveRecording and disconnect
     * cancel it.
     */
    private var liveJob: Job? = null
    /**
     * Automatic or manual connect coroutine; retry, manual connect and disconnect cancel it.
     */
    private var autoJob: Job? = null

    /**
     * Loads the stored snapshot list so the UI shows it before any scan runs.
     */
    init {
        refreshSnapshots()
    }

    /** ECU odpověděla na 0100 – teprve pak se spustí čtení závad / skenu. */
    val ecuResponded: Boolean get() = handshake?.capability?.ecuResponded == true

    /**
     * Automatické připojení k Bluetooth adaptéru a read-only sken.
     */
    fun autoConnect() {
        // A second call while a sequence runs is ignored rather than starting a parallel connect.
        if (autoJob?.isActive == true) return
        autoJob = scope.launch {
            // When auto-connect is switched off, the current status is copied to IDLE without
            // counting an attempt in the state machine.
            if (preferences.autoConnectDisabled) {
                publish(autoStatus.copy(phase = AutoConnectPhase.IDLE, messageCs = "Automatické připojení je vypnuté."))
                return@launch
            }
            if (!discovery.isBluetoothAvailable) {
                publish(stateMachine.onError("Zařízení nemá Bluetooth adaptér."))
                return@launch
            }
            if (!discovery.hasPermissions()) {
                publish(stateMachine.onPermissionMissing()); return@launch
            }
            if (!discovery.isBluetoothEnabled) {
                publish(stateMachine.onBluetoothOff()); return@launch
            }
            // beginAttempt refuses once the state machine's attempt budget is spent;
            // retryAutoConnect and connectManual reset that budget.
            if (!stateMachine.beginAttempt()) {
                publish(stateMachine.onError("Automatické pokusy vyčerpány. Zkuste „Hledat znovu“ nebo vyberte adaptér ručně."))
                return@launch
            }
            runAutoSequence()
        }
    }

    /**
     * Cancels a running sequence, resets the attempt budget so beginAttempt accepts again, and
     * clears the old message before restarting.
     */
    fun retryAutoConnect() {
        autoJob?.cancel()
        stateMachine.resetAttempts()
        message = null
        autoConnect()
    }

    /**
     * Skips the preference, permission and Bluetooth-state checks of autoConnect and goes straight
     * to connecting; it runs as autoJob, so retry and disconnect can cancel it.
     */
    fun connectManual(candidate: AdapterCandidate) {
        autoJob?.cancel()
        stateMachine.resetAttempts()
        autoJob = scope.launch {
            lastSelection = AdapterSelection(
                candidate = candidate,
                source = AdapterSelectionSource.MANUAL,
                reasonCs = "Ručně vybrán adaptér ${candidate.displayName}."
            )
            connectAndDiagnose(candidate)
        }
    }

    /**
     * Bonded devices are checked first, and discovery runs only when the selector picks none of
     * them; selection then runs again on the final list, which may be the discovered one.
     */
    private suspend fun runAutoSequence() {
        publish(stateMachine.onSearching())
        var candidates = discovery.bondedCandidates()
        // Bez vhodného spárovaného adaptéru zkus discovery.
        val quick = AdapterSelector.select(preferences.preferredAddress, candidates)
        if (quick.candidate == null) {
            val discovered = discovery.discover()
            // A discovery problem is only logged; the sequence continues with whatever candidates
            // were returned.
            discovered.problemCs?.let { log.add("Discovery: $it") }
            candidates = discovered.candidates
        }
        manualCandidates = AdapterSelector.manualChoices(candidates)

        val selection = AdapterSelector.select(preferences.preferredAddress, candidates)
        lastSelection = selection
        publish(stateMachine.onSelecting(selection))

        val chosen = selection.candidate
        // With no suitable adapter the sequence ends here, leaving manualCandidates for the user
        // to pick from.
        if (chosen == null) {
            publish(stateMachine.onNoAdapter(selection.reasonCs))
            log.add("Automatika: ${selection.reasonCs}")
            return
        }
        connectAndDiagnose(chosen)
    }

    /** Připojí zvolený adaptér (s případným spárováním), handshake, pak sken závad. */
    private suspend fun connectAndDiagnose(candidate: AdapterCandidate) {
        // Steps: resolve the device, pair if it is not bonded, connect and handshake, stop if no
        // ECU answered, otherwise remember the adapter and run the read-only scan.
        val device = resolveDevice(candidate.address)
        if (device == null) {
            publish(stateMachine.onError("Zařízení ${candidate.displayName} už není dostupné."))
            return
        }
        // Only unbonded candidates, such as those found by discovery, go through pairing;
        // connect(device) marks its candidate as bonded and skips it.
        if (!candidate.bonded) {
            publish(stateMachine.onConnecting("Párování ${candidate.displayName} – potvrďte systémový dialog Androidu"))
            val paired = discovery.pairIfNecessary(device)
            if (!paired) {
                publish(stateMachine.onError("Párování nebylo dokončeno. Zkontrolujte systémový dialog Bluetooth/PIN a zkuste znovu."))
                return
            }
        }
        publish(stateMachine.onConnecting(candidate.displayName))
        // connectInternal writes its own message on failure, and the error status below reuses it.
        val connectedOk = connectInternal(device)
        if (!connectedOk) {
            publish(stateMachine.onError(message ?: "Připojení k adaptéru selhalo."))
            return
        }
        // The label reported by the transport is preferred over the candidate's display name.
        val label = adapterLabel ?: candidate.displayName
        publish(stateMachine.onHandshake(label))

        // Without an ECU answer the adapter stays connected but no scan runs, and the adapter is
        // not remembered as preferred, because remember is only reached after this check.
        if (!ecuResponded) {
            val note = handshake?.capability?.notes?.firstOrNull()
            publish(stateMachine.onEcuNotResponding(label, note))
            log.add("ECU neodpověděla — sken závad se nespouští.")
            return
        }

        // Úspěch – zapamatovat adaptér, spustit bezpečný základní diagnostický sken (read-only).
        preferences.remember(candidate.address, candidate.name)
        publish(stateMachine.onDiagnosing(label))
        val scanOk = runFullReadOnlyScan()
        if (scanOk) {
            publish(stateMachine.onReady(label))
        } else {
            publish(stateMachine.onError(message ?: "Diagnostika selhala."))
        }
    }

    /** Najde BluetoothDevice podle MAC adresy adaptéru. */
    private fun resolveDevice(address: String): BluetoothDevice? {
        // Null when the device has no Bluetooth adapter; getRemoteDevice throws for a malformed
        // address, and that also yields null.
        val adapter = discovery.adapter ?: return null
        return try { adapter.getRemoteDevice(address) } catch (_: Throwable) { null }
    }

    private fun publish(status: AutoConnectStatus) { autoStatus = status }

    /**
     * Treats the given device as already bonded and reuses connectAndDiagnose; reading device.name
     * can throw without Bluetooth permission, so a failure gives a null name.
     */
    fun connect(device: BluetoothDevice) {
        scope.launch {
            val candidate = AdapterCandidate(
                address = device.address,
                name = runCatching { device.name }.getOrNull(),
                bonded = true
            )
            lastSelection = AdapterSelection(
                candidate = candidate,
                source = AdapterSelectionSource.MANUAL,
                reasonCs = "Vybrán spárovaný adaptér ${candidate.displayName}."
            )
            connectAndDiagnose(candidate)
        }
    }

    /**
     * Inicializuje adaptér. Vrací true pouze při connectionState == CONNECTED; jinak false.
     */
    private suspend fun connectInternal(device: BluetoothDevice): Boolean {
        // Previous handshake and DTC results are cleared first, so a failed connect leaves no
        // stale data on screen.
        busy = true; message = null
        handshake = null; dtcRows = emptyList(); noFaultsReported = null
        connectionState = ConnectionState.CONNECTING
        try {
            // The old session is closed and discovery is stopped before the new RFCOMM socket
            // opens, so the previous adapter connection is released and discovery is not running
            // during the connect.
            runCatching { session?.close() }
            session = null
            discovery.stop()
            val transport = BluetoothSppTransport(context, device)
            transport.connect()
            adapterLabel = transport.label
            connectedAddress = device.address
            mode = EvidenceMode.REAL_VEHICLE
            connectionState = ConnectionState.INITIALIZING
            val s = ElmSession(transport)
            session = s
            val h = Handshake.run(s, "REAL_VEHICLE")
            handshake = h
            log.add("Handshake: ${h.outcome} · ${h.capability.adapterIdentity ?: "neznámý adaptér"}")
            // Only ADAPTER_NOT_RESPONDING counts as failure; other outcomes, including no ECU
            // answer, still end CONNECTED, and the caller checks ecuResponded afterwards.
            if (h.outcome == "ADAPTER_NOT_RESPONDING") {
                connectionState = ConnectionState.ERROR
                message = "Adaptér neodpovídá na AT příkazy. Zkontrolujte zapalování a zapojení."
                return false
            }
            connectionState = ConnectionState.CONNECTED
            return true
        } catch (ce: CancellationException) {
            // A retry or disconnect cancelled this connect; that is not a connection error.
            throw ce
        } catch (ex: Exception) {
            // Any transport or handshake exception becomes ERROR with its message, and false tells
            // connectAndDiagnose to publish an error status.
            connectionState = ConnectionState.ERROR
            message = ex.message ?: "Připojení selhalo."
            log.add("CHYBA: ${ex.message}")
            return false
        } finally {
            // busy is reset on every path, including a rethrown cancellation.
            busy = false
        }
    }

    /** Připojí simulovaný adaptér (režim SIMULATED). */
    fun connectSimulated() {
        // The handshake outcome is not checked here; the state becomes CONNECTED once
        // Handshake.run returns, and READY is published without running a scan.
        scope.launch {
            busy = true; message = null
            try {
                // The previous session is closed first, so a Bluetooth adapter is not left held.
                runCatching { session?.close() }
                val transport = SimulatedTransport()
                adapterLabel = transport.label
                mode = EvidenceMode.SIMULATED
                connectionState = ConnectionState.INITIALIZING
                val s = ElmSession(transport)
                session = s
                val h = Handshake.run(s, "SIMULATED")
                handshake = h
                log.add("SIMULATED handshake: ${h.outcome}")
                connectionState = ConnectionState.CONNECTED
                publish(stateMachine.onReady(transport.label))
            } catch (ex: Exception) {
                connectionState = ConnectionState.ERROR
                message = ex.message ?: "Simulace selhala."
                publish(stateMachine.onError(message!!))
            } finally {
                busy = false
            }
        }
    }

    /**
     * Address of the connected device, recorded in connectInternal and cleared on disconnect.
     */
    private var connectedAddress: String? = null

    /**
     * Odpojí adaptér: uzavře relaci, vymaže data a resetuje stav.
     */
    fun disconnect() {
        // Live recording and any auto or manual connect are cancelled before the cleanup coroutine
        // is launched.
        liveJob?.cancel(); autoJob?.cancel()
        scope.launch {
            try { session?.close() } catch (_: Throwable) { /* uzavřít i při poškozeném transportu */ }
            session = null
            adapterLabel = null
            connectedAddress = null
            // All session and scan results are reset, while log, snapshots, reportPath, dtcNotes,
            // vinConsent and manualCandidates keep their values.
            handshake = null; dtcRows = emptyList(); noFaultsReported = null
            freezeFrames = emptyList(); liveCapture = null; liveReadings = emptyList()
            verification = null; report = null; beforeClear = null
            snapshotId = null; vinRaw = null; readinessHex = null
            mode = EvidenceMode.NONE
            connectionState = ConnectionState.DISCONNECTED
            // Resetting attempts gives the next autoConnect a fresh attempt budget.
            stateMachine.resetAttempts()
            publish(stateMachine.onIdle("Odpojeno."))
            log.add("Odpojeno.")
        }
    }

    fun forgetPreferredAdapter() {
        preferences.forget()
        log.add("Zapamatovaný adaptér zapomenut.")
    }

    /**
     * Read-only sken: sady DTC, freeze frames, readiness 0101, živá data, report a snapshot.
     */
    private suspend fun runFullReadOnlyScan(): Boolean {
        // Needs a live session and an ECU answer; either missing sets a message and returns false
        // without touching earlier results.
        val s = session ?: run { message = "Není aktivní relace s adaptérem."; return false }
        if (!ecuResponded) { message = "ECU neodpověděla — sken závad se nespouští."; return false }
        // The report is dropped until this scan saves its own, so a failed scan leaves none for the
        // clear gate.
        busy = true; message = null; verification = null; report = null
        try {
            // beforeClear is replaced as soon as the sets are read, so if a later step throws, it
            // holds the new sets while report stays null.
            val sets = ClearWorkflow.readSets(s)
            beforeClear = sets

            freezeFrames = FreezeFrameReader.read(s)
            readinessHex = readReadiness(s)

            // Rows are ordered confirmed, then pending, then permanent; a code present in several
            // sets gets one row per set.
            val rows = mutableListOf<DtcRow>()
            sets.confirmed.dtcs.forEach { rows += DtcRow(it.code, "Potvrzené", DtcCatalog.explain(it.code), it.rawHex) }
            sets.pending.dtcs.forEach { rows += DtcRow(it.code, "Čekající", DtcCatalog.explain(it.code), it.rawHex) }
            sets.permanent.dtcs.forEach { rows += DtcRow(it.code, "Permanentní", DtcCatalog.explain(it.code), it.rawHex) }
            dtcRows = rows
            noFaultsReported = sets.confirmed.noFaultsReported
            dtcNotes = (sets.confirmed.issues + sets.pending.issues + sets.permanent.issues).distinct()

            liveReadings = readLiveReadings(s)

            // buildReport reads the fields assigned above, so it must come after them; the
            // snapshot counts as complete only when completeness is exactly "COMPLETE".
            val result = buildReport()
            val id = store.save(SnapshotRecord(store.newId(), isoTimestamp(), "READ_ONLY_OBSERVATION",
                result.evidence, result.completeness == "COMPLETE", result.json, "")).id
            // report is set only after the snapshot is saved, so the clear gate never sees a
            // report without a stored snapshot.
            snapshotId = id
            report = result
            reportPath = null
            refreshSnapshots()
            log.add("Sken: ${sets.confirmed.dtcs.size} potvrzených, ${sets.pending.dtcs.size} čekajících, " +
                "${sets.permanent.dtcs.size} permanentních · ${result.completeness} · snapshot $id")
            return true
        } catch (ce: CancellationException) {
            throw ce
        } catch (ex: Exception) {
            message = "Čtení závad selhalo: ${ex.message}"
            log.add("CHYBA skenu: ${ex.message}")
            return false
        } finally { busy = false }
    }

    /**
     * Keeps the first complete 41 01 reply, drops its first two payload bytes and formats the
     * rest; for example a payload of 41 01 00 07 E5 00 gives "00 07 E5 00".
     */
    private suspend fun readReadiness(s: ElmSession): String? {
        val r = s.execute("0101", timeoutMs = 2_000)
        val payload = r.messages.firstOrNull { it.complete && it.service == 0x41 && it.pid == 0x01 }
            ?.payload ?: run { log.add("Readiness 0101 nedostupný: ${r.status}"); return null }
        // Readiness bajty za service a PID jako hex.
        return payload.drop(2).joinToString(" ") { "%02X".format(it) }
    }

    /**
     * One request per PID with a 2 s timeout each; the first complete 0x41 reply is passed whole
     * to PidCatalog.decode, and a missing or undecodable reply becomes an unavailable placeholder.
     */
    private suspend fun readLiveReadings(s: ElmSession): List<PidReading> {
        val out = mutableListOf<PidReading>()
        for (pid in LIVE_PIDS) {
            // The request is "01" plus the PID as two uppercase hex digits; for example 0x0C gives
            // "010C".
            val response = s.execute("01%02X".format(pid), timeoutMs = 2_000)
            val payload = response.messages.firstOrNull { it.complete && it.service == 0x41 }?.payload
            val reading = payload?.let { PidCatalog.decode(it) }
            if (reading != null) out += reading
            else out += PidReading(pid, "pid_%02x".format(pid), "Nedostupné", "", null, false, "", "Odpověď: ${response.status}")
        }
        return out
    }

    /** Spustí read-only sken závad. */
    fun scan() {
        // Checks run before launching, so the message appears at once and no coroutine starts.
        if (session == null) { message = "Nejprve se připojte k adaptéru."; return }
        if (!ecuResponded) { message = "ECU neodpověděla (0100) — sken závad se nespouští."; return }
        scope.launch {
            val ok = runFullReadOnlyScan()
            // READY is published only on success; a failed scan leaves autoStatus as it was and
            // reports through message.
            if (ok) publish(stateMachine.onReady(adapterLabel ?: "adaptér"))
        }
    }

    /**
     * Without a session this returns silently; the readings replace liveReadings only when all
     * PIDs were read without an exception.
     */
    fun readLiveOnce() {
        val s = session ?: return
        if (!ecuResponded) { message = "ECU neodpověděla — živá data nelze číst."; return }
        scope.launch {
            busy = true
            try { liveReadings = readLiveReadings(s) }
            catch (ce: CancellationException) { throw ce }
            catch (ex: Exception) { message = "Čtení živých dat selhalo: ${ex.message}" }
            finally { busy = false }
        }
    }

    /**
     * A running recording is cancelled and replaced; LiveSampler polls LIVE_PIDS for durationMs,
     * 10 s by default.
     */
    fun startLiveRecording(durationMs: Long = 10_000) {
        val s = session ?: return
        if (!ecuResponded) { message = "ECU neodpověděla — záznam nelze spustit."; return }
        liveJob?.cancel()
        liveJob = scope.launch {
            busy = true; message = null
            try {
                val capture = LiveSampler(s).capture(LIVE_PIDS, durationMs)
                liveCapture = capture
                log.add("Záznam živých dat: ${capture.requests} dotazů, ${capture.timeouts} bez odpovědi, ${capture.elapsedMs} ms")
            } catch (ex: Exception) {
                // Cancellation does not set an error message; stopLiveRecording writes its own.
                if (ex !is CancellationException) message = "Záznam selhal: ${ex.message}"
            } finally { busy = false }
        }
    }

    /**
     * Cancels without waiting for the coroutine to finish, and sets a message for the user.
     */
    fun stopLiveRecording() {
        liveJob?.cancel(); liveJob = null
        message = "Záznam zastaven uživatelem."
    }

    /**
     * Requests 0902 with a 3 s timeout; unlike the other reads, it does not check ecuResponded.
     */
    fun readVin() {
        val s = session ?: return
        scope.launch {
            busy = true
            try {
                val r = s.execute("0902", timeoutMs = 3_000)
                val payload = r.messages.firstOrNull { it.complete && it.service == 0x49 }?.payload
                // At least four payload bytes are needed so that one byte remains after the three
                // that are skipped.
                if (payload == null || payload.size < 4) { message = "VIN nebyl dostupný (${r.status})."; return@launch }
                // Skips the first three payload bytes and reads the rest as characters up to the
                // first zero byte.
                val ascii = payload.drop(3).takeWhile { it != 0 }.map { it.toChar() }.joinToString("")
                vinRaw = ascii
                log.add("VIN přečten, v UI maskován: ${maskVin(ascii)}")
            } catch (ce: CancellationException) { throw ce }
            catch (ex: Exception) { message = "Čtení VIN selhalo: ${ex.message}" }
            finally { busy = false }
        }
    }

    /**
     * Builds a fresh report with a new timestamp instead of reusing report, then stores it and the
     * file path; it runs on the caller's thread, not in a coroutine.
     */
    fun exportJson() {
        if (beforeClear == null) { message = "Nejprve proveďte sken závad."; return }
        val result = buildReport()
        try {
            // getExternalFilesDir returns null when shared storage is unavailable, so internal
            // storage is used instead.
            val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "reports")
            dir.mkdirs()
            val file = File(dir, "ixlerel-obd-report-${fileStamp()}.json")
            file.writeText(result.json, Charsets.UTF_8)
            report = result; reportPath = file.absolutePath
            log.add("Report JSON: ${file.name} (${result.completeness})")
        } catch (ex: Exception) {
            message = "Export JSON selhal: ${ex.message}"
        }
    }

    /**
     * Same preconditions and fresh build as exportJson; PdfExporter chooses where the file is
     * written.
     */
    fun exportPdf() {
        if (beforeClear == null) { message = "Nejprve proveďte sken závad."; return }
        val result = buildReport()
        try {
            val lines = buildPdfLines(result)
            val file = PdfExporter(context).export(
                "ixlerel-obd-report-${fileStamp()}.pdf",
                "IXLEREL OBD — diagnostický report (${result.evidence})",
                lines
            )
            report = result; reportPath = file.absolutePath
            log.add("Report PDF: ${file.name}")
        } catch (ex: Exception) {
            message = "Export PDF selhal: ${ex.message}"
        }
    }

    /**
     * Header lines come from the built result, while the DTC, freeze-frame, live-data, snapshot
     * and VIN sections come from the controller's current fields.
     */
    private fun buildPdfLines(result: ReportBuildResult): List<String> = buildList {
        add("Evidence: ${result.evidence}")
        add("Completeness: ${result.completeness}")
        add("Content hash: ${result.contentHash}")
        add("")
        add("Poznámky k úplnosti:")
        result.notes.forEach { add(" - $it") }
        add("")
        add("DTC:")
        dtcRows.forEach { add("${it.code} [${it.bucket}] raw=${it.rawHex}"); add("   ${it.explanation.descriptionCs}") }
        add("")
        add("Freeze frames:")
        freezeFrames.forEach { f ->
            val valueStr = f.decoded?.let { d -> d.value?.let { "$it ${d.unit}" } } ?: "N/A"
            add("PID 0x%02X frame %d: %s (%s)".format(f.pid, f.frameNumber, valueStr, f.outcome))
        }
        add("")
        add("Živá data:")
        liveCapture?.series?.forEach { series ->
            val hz = series.effectiveHz()?.let { "%.2f Hz".format(it) } ?: "méně než 2 vzorky"
            add("${series.nameCs}: ${series.validCount}/${series.samples.size} platných, $hz${series.minValid()?.let { " min=$it" } ?: ""}${series.maxValid()?.let { " max=$it" } ?: ""}")
        }
        add("")
        add("Snapshot: ${snapshotId ?: "-"}")
        // The VIN itself is never printed, only whether it was included with consent.
        add("VIN: ${if (vinConsent && vinRaw != null) "zahrnut se souhlasem" else "nezahrnut"}")
        add("")
        add("Tento report NENÍ důkazem, že vozidlo nemá žádnou závadu.")
        add("Možné příčiny jsou hypotézy, nikoli diagnostický závěr.")
    }

    /**
     * Gathers current state into DiagnosticReportInput; a missing scan shows as the false flag and
     * empty DTC and issue lists rather than as an error.
     */
    private fun buildReport(): ReportBuildResult {
        val cap = handshake?.capability
        val sets = beforeClear
        val evidence = evidenceLabel()
        return DiagnosticReportBuilder.build(
            DiagnosticReportInput(
                if (evidence.startsWith("REAL_VEHICLE")) "REAL_VEHICLE" else evidence,
                isoTimestamp(),
                cap?.let {
                    // The fifth adapter-info field is always null from this caller.
                    ReportAdapterInfo(it.adapterIdentity, it.protocol, it.voltage, it.ecuResponded, null)
                },
                handshake?.steps ?: emptyList(),
                sets != null,
                buildList {
                    // Buckets use the lowercase names confirmed, pending and permanent, in that
                    // order.
                    sets?.confirmed?.dtcs?.forEach { add(ReportDtc(it.code, "confirmed", it.rawHex)) }
                    sets?.pending?.dtcs?.forEach { add(ReportDtc(it.code, "pending", it.rawHex)) }
                    sets?.permanent?.dtcs?.forEach { add(ReportDtc(it.code, "permanent", it.rawHex)) }
                },
                sets?.let { (it.confirmed.issues + it.pending.issues + it.permanent.issues).distinct() } ?: emptyList(),
                freezeFrames,
                liveCapture?.series ?: emptyList(),
                readinessHex,
                "Interpretace pouze continuous monitory; spark/diesel bitmapy se neinterpretují.",
                snapshotId,
                vinRaw,
                vinConsent
            )
        )
    }

    /** Předpoklady pro mazání (bez syrového VIN). */
    fun preconditions(confirmedOnDevice: Boolean): ClearPreconditions {
        // Reads state at call time; clear captures the result before launching, so later state
        // changes do not affect that run.
        val cap = handshake?.capability
        return ClearPreconditions(
            connected = connectionState == ConnectionState.CONNECTED,
            ecuResponded = cap?.ecuResponded == true,
            explicitConfirmationTyped = confirmedOnDevice,
            preClearSnapshotId = snapshotId,
            preClearReportAvailable = report != null,
            batteryVoltage = cap?.voltage,
            // The typed confirmation is the user's acceptance of the clear.
            userAccepted = confirmedOnDevice
        )
    }

    /** Vyhodnocení gate pro mazání přes [ReadOnlyGuard]. */
    fun gatePreview(confirmedOnDevice: Boolean): ClearGateDecision =
        ReadOnlyGuard.evaluateClearGate(preconditions(confirmedOnDevice))

    /**
     * Needs a session and a previous scan; the gate decision itself is made inside
     * ClearWorkflow.run from the captured preconditions.
     */
    fun clear(confirmedOnDevice: Boolean) {
        val s = session ?: return
        val snapshot = beforeClear ?: run {
            message = "Nejprve proveďte sken závad (vytvoří se před-zákrokový snapshot)."; return
        }
        val preconditions = preconditions(confirmedOnDevice)
        scope.launch {
            busy = true
            try {
                val result = ClearWorkflow.run(s, preconditions, snapshot)
                log.add("Mazání: attempted=${result.attempted}, výsledek=${result.verification.outcome}")
                // scan() repeats its session and ECU checks and launches a separate coroutine, so
                // the re-read runs alongside this one rather than within it.
                if (result.attempted) scan() // po smazání znovu číst
                // Set after the re-scan has started, which clears verification as it begins.
                verification = result.verification
            } catch (ex: Exception) {
                message = "Mazání selhalo: ${ex.message}"
            } finally { busy = false }
        }
    }

    /**
     * A real-vehicle session counts as REAL_VEHICLE only after an ECU answered 0100; otherwise, or
     * with no session, the label is NOT_TESTED.
     */
    fun evidenceLabel(): String = when (mode) {
        EvidenceMode.REAL_VEHICLE -> if (ecuResponded) EvidenceMode.REAL_VEHICLE.name else "NOT_TESTED"
        EvidenceMode.SIMULATED -> EvidenceMode.SIMULATED.name
        EvidenceMode.NONE -> "NOT_TESTED"
    }

    /** UI maskování VIN: první 3 a poslední 4 znaky, uprostřed hvězdičky. */
    fun maskVin(vin: String): String =
        if (vin.length < 10) "***" else vin.take(3) + "*".repeat(vin.length - 7) + vin.takeLast(4)

    /**
     * A failing store listing yields an empty list rather than an error.
     */
    fun refreshSnapshots() { snapshots = runCatching { store.list() }.getOrDefault(emptyList()) }
    fun bondedCandidates(): List<AdapterCandidate> = discovery.bondedCandidates()
    fun hasBluetoothPermissions(): Boolean = discovery.hasPermissions()
    fun requiredBluetoothPermissions(): List<String> = discovery.requiredPermissions()
    fun isBluetoothEnabled(): Boolean = discovery.isBluetoothEnabled
    fun preferredAdapterLabel(): String? = preferences.preferredName

    /**
     * UTC time with a literal Z suffix; a new formatter is built on each call.
     */
    private fun isoTimestamp(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
    /**
     * Uses the device's local time zone, unlike isoTimestamp, with one-second resolution.
     */
    private fun fileStamp(): String =
        SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
}
