package cz.ixlerel.obd

import cz.ixlerel.obd.bluetooth.AdapterCandidate
import cz.ixlerel.obd.bluetooth.AdapterSelection
import cz.ixlerel.obd.bluetooth.AdapterSelectionSource
import cz.ixlerel.obd.bluetooth.AdapterSelector
import cz.ixlerel.obd.bluetooth.AutoConnectStateMachine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Adapter selection and the auto-connect attempt budget. */
class AdapterRulesTest {

    private val remembered = AdapterCandidate("00:11:22:33:44:55", "Moje auto", bonded = true)
    private val bondedObd = AdapterCandidate("00:11:22:33:44:66", "OBDII", bonded = true)
    private val discoveredObd = AdapterCandidate("00:11:22:33:44:77", "Vgate iCar", bonded = false)
    private val headset = AdapterCandidate("00:11:22:33:44:88", "OBD Audio Headset", bonded = true)

    @Test
    fun selectorFollowsItsPriorityAndNeverGuesses() {
        fun source(address: String?, vararg c: AdapterCandidate) = AdapterSelector.select(address, c.toList()).source
        assertEquals(AdapterSelectionSource.REMEMBERED_BONDED, source(remembered.address, bondedObd, remembered))
        assertEquals(AdapterSelectionSource.BONDED_OBD, source(null, discoveredObd, bondedObd, remembered))
        // A remembered adapter that is no longer bonded is not taken.
        assertEquals(AdapterSelectionSource.DISCOVERED_OBD, source(remembered.address, discoveredObd, remembered.copy(bonded = false)))
        val none = AdapterSelector.select(null, listOf(headset, remembered))
        assertNull(none.candidate)
        assertEquals(AdapterSelectionSource.NONE, none.source)
        assertEquals(listOf(remembered, discoveredObd), AdapterSelector.manualChoices(listOf(discoveredObd, remembered, remembered)))
    }

    @Test
    fun stateMachineBoundsTheAttemptsUntilReset() {
        val m = AutoConnectStateMachine()
        assertTrue(m.beginAttempt())
        assertTrue(m.onError("x").needsAction)
        assertTrue(m.beginAttempt())
        assertFalse(m.beginAttempt())
        assertFalse(m.onError("x").needsAction)
        m.resetAttempts()
        assertTrue(m.beginAttempt())
        assertTrue(m.onNoAdapter("r").offerManualChoice)
        assertTrue(m.onSelecting(AdapterSelection(null, AdapterSelectionSource.NONE, "r")).offerManualChoice)
        assertFalse(m.onSelecting(AdapterSelection(bondedObd, AdapterSelectionSource.BONDED_OBD, "r")).offerManualChoice)
    }
}
