package cz.ixlerel.obd

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Looper
import cz.ixlerel.obd.bluetooth.AutoConnectPhase
import cz.ixlerel.obd.ui.MainActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The phone around the app under Robolectric: its Bluetooth radio, the launcher, and time passing. */
object Phone {
    val app get() = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /** Phases in which the auto-connect has stopped and waits for the user. */
    val SETTLED = setOf(
        AutoConnectPhase.READY, AutoConnectPhase.ERROR, AutoConnectPhase.NO_ADAPTER, AutoConnectPhase.IDLE,
        AutoConnectPhase.ECU_NOT_RESPONDING, AutoConnectPhase.NEEDS_PERMISSION, AutoConnectPhase.BLUETOOTH_OFF,
    )

    fun bluetooth(on: Boolean = true, granted: Boolean = true) {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(on)
    }

    /** An ELM327 within reach (served by the stand-in): bonded, or pairable once discovered. */
    fun elmAdapter(name: String, bonded: Boolean, mac: String = "00:1D:A5:68:98:8B"): BluetoothDevice {
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        if (bonded) {
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
            shadowOf(adapter).setBondedDevices(setOf(device))
        } else {
            shadowOf(device).setCreatedBond(true)
        }
        return device
    }

    private val started = mutableListOf<ActivityController<MainActivity>>()

    /** Starts the app as the launcher does. */
    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get()

    /** Closes the started apps and lets their recomposers end, or later Compose tests never idle. */
    fun closeApps() {
        started.forEach { it.close() }
        started.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper, its clock and the adapter's threads until [until] holds. */
    fun settle(timeoutMs: Long = 60_000, until: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!until()) {
            check(System.currentTimeMillis() < end) { "not settled in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(2)
        }
    }
}
