package cz.ixlerel.obd

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import cz.ixlerel.obd.bluetooth.AdapterSelectionSource
import cz.ixlerel.obd.bluetooth.AutoConnectPhase
import cz.ixlerel.obd.ui.ConnectionState
import cz.ixlerel.obd.ui.ObdController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J2 auto-connect, J3 manual choice and J10 disconnect, through the ELM327 stand-in. */
@RunWith(RobolectricTestRunner::class)
class BluetoothJobsTest {

    @After
    fun closeApps() = Phone.closeApps()

    private fun ObdController.settleIn(phase: AutoConnectPhase) = Phone.settle { autoStatus.phase == phase && !busy }

    /** Starts the app beside one bonded adapter and waits until the auto-connect reaches [phase]. */
    private fun startBeside(adapterName: String, phase: AutoConnectPhase): ObdController {
        Phone.bluetooth()
        Phone.elmAdapter(adapterName, bonded = true)
        return Phone.start().controller.also { it.settleIn(phase) }
    }

    private fun assertDiagnosed(c: ObdController, source: AdapterSelectionSource) {
        assertEquals(source, c.lastSelection!!.source)
        assertEquals("REAL_VEHICLE", c.evidenceLabel())
        assertEquals(listOf("P0299", "P2463"), c.dtcRows.map { it.code })
        assertEquals(1, c.snapshots.size)
    }

    @Test
    fun bondedAdapterIsConnectedScannedAndRemembered() {
        val c = startBeside("OBDII ELM327", AutoConnectPhase.READY)
        assertDiagnosed(c, AdapterSelectionSource.BONDED_OBD)
        assertEquals("OBDII ELM327", c.preferredAdapterLabel())
    }

    @Test
    fun discoveredAdapterIsPairedBeforeConnecting() {
        Phone.bluetooth()
        val device = Phone.elmAdapter("Vgate iCar", bonded = false)
        val c = Phone.start().controller
        Phone.settle { Phone.adapter.isDiscovering }
        Phone.app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        c.settleIn(AutoConnectPhase.READY)
        assertEquals(BluetoothDevice.BOND_BONDED, device.bondState)
        assertDiagnosed(c, AdapterSelectionSource.DISCOVERED_OBD)
    }

    @Test
    fun missingPermissionBluetoothOffAndNoAdapterSayWhatToDo() {
        val c = Phone.start().controller
        c.settleIn(AutoConnectPhase.NEEDS_PERMISSION)
        Phone.bluetooth(on = false)
        c.retryAutoConnect()
        c.settleIn(AutoConnectPhase.BLUETOOTH_OFF)
        Phone.bluetooth(on = true)
        c.retryAutoConnect()
        c.settleIn(AutoConnectPhase.NO_ADAPTER)
        assertTrue(c.autoStatus.offerManualChoice)
    }

    @Test
    fun attemptBudgetRunsOutUntilSearchAgain() {
        Phone.bluetooth()
        val c = Phone.start().controller
        c.settleIn(AutoConnectPhase.NO_ADAPTER)
        c.autoConnect()
        c.settleIn(AutoConnectPhase.NO_ADAPTER)
        c.autoConnect()
        c.settleIn(AutoConnectPhase.ERROR)
        assertTrue(c.autoStatus.messageCs.startsWith("Automatické pokusy vyčerpány"))
        c.retryAutoConnect()
        c.settleIn(AutoConnectPhase.NO_ADAPTER)
    }

    @Test
    fun tappedManualCandidateIsConnectedAndDiagnosed() {
        val c = startBeside("Můj adaptér", AutoConnectPhase.NO_ADAPTER)
        c.connectManual(c.manualCandidates.single())
        c.settleIn(AutoConnectPhase.READY)
        assertDiagnosed(c, AdapterSelectionSource.MANUAL)
    }

    @Test
    fun connectGivenPairedDeviceDiagnosesIt() {
        val c = startBeside("Můj adaptér", AutoConnectPhase.NO_ADAPTER)
        c.connect(Phone.adapter.bondedDevices.single())
        c.settleIn(AutoConnectPhase.READY)
        assertDiagnosed(c, AdapterSelectionSource.MANUAL)
        assertEquals("Vybrán spárovaný adaptér Můj adaptér.", c.lastSelection!!.reasonCs)
    }

    /** The controller's Bluetooth transport, reached as a debugger would. */
    private fun ObdController.transport(): Any = field("session")!!.field("transport")!!

    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test
    fun vinReadOverADroppedLinkSaysSo() {
        val c = startBeside("OBDII ELM327", AutoConnectPhase.READY)
        shadowOf(c.transport().field("socket") as BluetoothSocket).outputStreamSink.close()
        c.readVin()
        Phone.settle { c.message != null && !c.busy }
        assertEquals("Čtení VIN selhalo: Zápis do adaptéru selhal: Pipe closed", c.message)
    }

    @Test
    fun simulatorReleasesTheBluetoothAdapter() {
        val c = startBeside("OBDII ELM327", AutoConnectPhase.READY)
        val bluetooth = c.transport()
        c.connectSimulated()
        Phone.settle { c.evidenceLabel() == "SIMULATED" && !c.busy }
        assertTrue(bluetooth.field("socket") == null)
    }

    @Test
    fun disconnectDuringTheHandshakeIsNoError() {
        val c = startBeside("OBDII ELM327", AutoConnectPhase.READY)
        c.retryAutoConnect()
        Phone.settle { c.connectionState == ConnectionState.INITIALIZING }
        c.disconnect()
        c.settleIn(AutoConnectPhase.IDLE)
        assertNull(c.message)
    }

    @Test
    fun disconnectResetsAndForgetDropsTheAdapter() {
        val c = startBeside("OBDII ELM327", AutoConnectPhase.READY)
        c.disconnect()
        c.settleIn(AutoConnectPhase.IDLE)
        assertEquals("Odpojeno.", c.autoStatus.messageCs)
        assertEquals(ConnectionState.DISCONNECTED, c.connectionState)
        assertTrue(c.dtcRows.isEmpty() && c.handshake == null)
        c.scan()
        assertEquals("Nejprve se připojte k adaptéru.", c.message)
        c.forgetPreferredAdapter()
        assertNull(c.preferredAdapterLabel())
    }
}
