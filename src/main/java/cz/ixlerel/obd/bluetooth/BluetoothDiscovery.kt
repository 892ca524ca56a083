/*
 * Finds nearby Bluetooth Classic devices and pairs with a chosen one, turning each BluetoothDevice
 * into an AdapterCandidate. discover checks the adapter, permissions and enabled state, seeds a
 * map keyed by upper-cased address with bonded devices, then registers a receiver, starts
 * discovery and waits on a deferred that completes when a known OBD name arrives or the timeout
 * passes. pairIfNecessary registers a bond-state receiver, stops discovery, calls createBond and
 * waits for a bonded or none outcome. Both suspend functions run on the main dispatcher and
 * unregister their receiver in finally.
 */
package cz.ixlerel.obd.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runtime Bluetooth Classic discovery dosažitelných ELM327 adaptérů.
 *
 * Strategie: z `bondedDevices` + `ACTION_FOUND` se okamžitě objeví **spárované**
 * klony (téměř vždy sem patří), zatímco nespárované klony zvládne objevit jen
 * `ACTION_FOUND`. Discovery proto běží až do timeoutu, nebo po prvním known‑OBD
 * nálezu ještě krátce doběhne, aby přišla i případná jiná zařízení v dosahu.
 *
 * Vyžaduje permission `BLUETOOTH{,_SCAN,_CONNECT}` (runtime na API 31+).
 */
class BluetoothDiscovery(private val context: Context) {

    /** Výsledek jednorázového skenu. [problemCs] je check-up zpráva v češtině (null = vše v pořádku). */
    data class DiscoveryResult(
        val candidates: List<AdapterCandidate>,
        val problemCs: String?,
    )

    /**
     * The safe cast yields null when the service is missing or of another type; adapter is then
     * null and isBluetoothAvailable is false.
     */
    private val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    val adapter: BluetoothAdapter? get() = manager?.adapter
    val isBluetoothAvailable: Boolean get() = adapter != null
    /**
     * Any exception from isEnabled, as well as a null adapter, is reported as disabled.
     */
    val isBluetoothEnabled: Boolean get() = runCatching { adapter?.isEnabled == true }.getOrDefault(false)

    /** Permissions které je třeba mít pro skenování a navazování spojení. */
    fun requiredPermissions(): List<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 scanning and connecting need these runtime permissions; older levels
            // need location for discovery results plus the legacy Bluetooth permissions.
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
            )
        }

    /**
     * Keeps only permissions not granted, e.g. on API 31 with just BLUETOOTH_CONNECT granted the
     * result is [BLUETOOTH_SCAN].
     */
    fun missingPermissions(): List<String> =
        requiredPermissions().filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }

    fun hasPermissions(): Boolean = missingPermissions().isEmpty()

    /** Okamžitý snapshot spárovaných zařízení. */
    @SuppressLint("MissingPermission")
    fun bondedCandidates(): List<AdapterCandidate> {
        // Returns empty instead of calling bondedDevices without permission, so the two
        // permission-failure results of discover carry an empty list.
        if (!hasPermissions()) return emptyList()
        return runCatching { adapter?.bondedDevices }.getOrNull()
            ?.map { it.toCandidate(bonded = true) }
            ?: emptyList()
    }

    /**
     * Spustí discovery a vrátí nalezené kandidáty. Běží na Main
     * a čeká na první známé OBD jméno, pak ještě krátce doběhne, aby přišla
     * i ostatní zařízení v dosahu.
     */
    @SuppressLint("MissingPermission")
    suspend fun discover(timeoutMs: Long = DEFAULT_TIMEOUT_MS): DiscoveryResult = withContext(Dispatchers.Main) {
        // Check order decides the message: no adapter, then missing permissions, then Bluetooth
        // off.
        val bt = adapter ?: return@withContext DiscoveryResult(emptyList(), "Zařízení nemá Bluetooth adaptér.")
        if (!hasPermissions()) {
            return@withContext DiscoveryResult(bondedCandidates(), "Chybí oprávnění pro Bluetooth — Android je musí schválit.")
        }
        if (!isBluetoothEnabled) {
            return@withContext DiscoveryResult(bondedCandidates(), "Bluetooth je vypnutý.")
        }

        // Výchozí = spárované (okamžitě dostupné).
        val found = linkedMapOf<String, AdapterCandidate>()
        // Upper-casing the key merges reports of one device in different case; later reports
        // overwrite the value while the linked map keeps first-insertion order.
        bondedCandidates().forEach { found[it.address.uppercase()] = it }
        // Stays false when startDiscovery returns false or throws, which selects the failure
        // message at the end.
        var started = false

        // Only signals that a known OBD name was seen; the candidates themselves are collected in
        // found.
        val obdFound = CompletableDeferred<Unit>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                when (intent?.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val device = intent.deviceExtra() ?: return
                        // Bonded is taken from the device's current state, so a found bonded
                        // device replaces its seeded entry with fresh data.
                        val candidate = device.toCandidate(bonded = device.bondState == BluetoothDevice.BOND_BONDED)
                        found[candidate.address.uppercase()] = candidate
                        // Completes at most once; further known names only update the map.
                        if (AdapterSelector.isKnownObdName(candidate.name) && !obdFound.isCompleted) {
                            obdFound.complete(Unit)
                        }
                    }
                    // Bond changes refresh the entry so pairing during a scan is reflected, but
                    // never end the wait.
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                        val device = intent.deviceExtra() ?: return
                        val candidate = device.toCandidate(bonded = device.bondState == BluetoothDevice.BOND_BONDED)
                        found[candidate.address.uppercase()] = candidate
                    }
                }
            }
        }

        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        try {
            // Registering before startDiscovery means no early ACTION_FOUND is missed.
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
            // Cancels any running discovery so startDiscovery begins a fresh one.
            runCatching { bt.cancelDiscovery() }
            started = runCatching { bt.startDiscovery() }.getOrDefault(false)
            if (started) {
                // Null means timeout. With an OBD device found at 4 000 ms the scan ends about 5
                // 500 ms after start; the worst case is timeoutMs plus GRACE_MS, 19 500 ms by
                // default.
                val foundObd = withTimeoutOrNull(timeoutMs) {
                    obdFound.await()
                    true
                }
                if (foundObd == true) {
                    // Známý ELM nalezen – krátce doběhni, ať přijdou i sourozenci.
                    delay(GRACE_MS)
                }
            }
        } finally {
            // Runs on cancellation too; runCatching absorbs the exception unregisterReceiver
            // throws when the receiver is not registered.
            runCatching { bt.cancelDiscovery() }
            runCatching { context.unregisterReceiver(receiver) }
        }

        // Read after unregistering, so the receiver no longer changes the map.
        val candidates = found.values.toList()
        // A failed start still returns the bonded candidates together with the message.
        return@withContext if (!started) {
            DiscoveryResult(candidates, "Discovery se nepodařilo spustit (Bluetooth může být zaneprázdněný).")
        } else {
            DiscoveryResult(candidates, null)
        }
    }

    /**
     * Spáruje zařízení **synchronně**, čeká na výsledek (BOND_BONDED/BOND_NONE)
     * přes BroadcastReceiver. Vrátí `true` jen pokud bonding skutečně dokončen.
     */
    @SuppressLint("MissingPermission")
    suspend fun pairIfNecessary(device: BluetoothDevice, timeoutMs: Long = 35_000L): Boolean = withContext(Dispatchers.Main) {
        // Returns false, without waiting, when any required permission is missing.
        if (missingPermissions().isNotEmpty()) return@withContext false
        // Already bonded devices return true without registering a receiver.
        if (device.bondState == BluetoothDevice.BOND_BONDED) return@withContext true

        // Výsledek párování z BroadcastReceiveru.
        val outcome = CompletableDeferred<Boolean>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                if (intent?.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
                val changed = intent.deviceExtra() ?: return
                // Bond changes of other devices are ignored.
                if (!changed.address.equals(device.address, ignoreCase = true)) return
                // BOND_BONDING is not handled, so the wait continues until bonded or none.
                when (changed.bondState) {
                    BluetoothDevice.BOND_BONDED -> if (!outcome.isCompleted) outcome.complete(true)
                    BluetoothDevice.BOND_NONE   -> if (!outcome.isCompleted) outcome.complete(false)
                }
            }
        }

        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        try {
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
            // Stops any running discovery before bonding starts.
            stop()
            // false značí že bond nezačal (už existuje/probíhá) – vyhodnotíme stav níže.
            val started = runCatching { device.createBond() }.getOrDefault(false)
            // A false or throwing createBond is tolerated only when the device is already bonding
            // or bonded.
            if (!started && device.bondState != BluetoothDevice.BOND_BONDING && device.bondState != BluetoothDevice.BOND_BONDED) {
                // Nelze ani spárovat, ani je už spárovaný. Nemá smysl čekat.
                return@withContext false
            }
            // Reads the state again so a bond that is already complete returns without waiting for
            // a broadcast.
            if (device.bondState == BluetoothDevice.BOND_BONDED) return@withContext true
            // A timeout counts as failure, 35 000 ms by default.
            withTimeoutOrNull(timeoutMs) { outcome.await() } ?: false
        } finally {
            // Also runs for the early returns inside try.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    /**
     * Cancels discovery, ignoring a null adapter and any exception; pairIfNecessary calls it
     * before bonding.
     */
    @SuppressLint("MissingPermission")
    fun stop() {
        runCatching { adapter?.cancelDiscovery() }
    }

    /**
     * Uses the typed getParcelableExtra from API 33 and the deprecated untyped form below it.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("NewApi")
    private fun Intent.deviceExtra(): BluetoothDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }

    /**
     * Reading name may throw; the candidate then has a null name.
     */
    @SuppressLint("MissingPermission")
    private fun BluetoothDevice.toCandidate(bonded: Boolean) =
        AdapterCandidate(address = address, name = runCatching { name }.getOrNull(), bonded = bonded)

    /**
     * DEFAULT_TIMEOUT_MS caps the wait for a known OBD name; GRACE_MS is the extra scan time after
     * one is found.
     */
    companion object {
        const val DEFAULT_TIMEOUT_MS = 18_000L
        private const val GRACE_MS = 1_500L
    }
}
