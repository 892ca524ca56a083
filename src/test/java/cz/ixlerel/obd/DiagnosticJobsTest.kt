package cz.ixlerel.obd

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cz.ixlerel.obd.bluetooth.AutoConnectPhase
import cz.ixlerel.obd.obd.DtcCatalog
import cz.ixlerel.obd.ui.MainActivity
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J4 to J9, tapped on the screen with the simulator as the car. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val c get() = rule.activity.controller

    private fun tap(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()
    private fun shows(text: String) = rule.onNodeWithText(text).performScrollTo()
    private fun pause(ms: Long) = System.currentTimeMillis().let { start -> Phone.settle { System.currentTimeMillis() - start > ms } }

    private fun simulator() {
        tap("Simulátor")
        Phone.settle { c.autoStatus.phase == AutoConnectPhase.READY && !c.busy }
    }

    private fun scan() {
        tap("Sken závad")
        Phone.settle { c.report != null && !c.busy }
    }

    private fun record() {
        tap("Spustit záznam")
        pause(400)
        tap("Zastavit záznam")
        Phone.settle { c.liveCapture != null && !c.busy }
    }

    @Test
    fun simulatorShowsHandshakeAndCapability() {
        simulator()
        shows("Handshake: ADAPTER_READY")
        shows("Identita: ELM327 v1.5 (SIM) · protokol: AUTO, ISO 15765-4 (CAN 11/500) · napětí: 12.4 V")
        assertEquals("SIMULATED", c.evidenceLabel())
    }

    @Test
    fun scanShowsFaultsAndStoresASnapshot() {
        tap("Sken závad")
        shows("Nejprve se připojte k adaptéru.")
        simulator()
        scan()
        shows("P0299 [Potvrzené] raw 02 99")
        shows(DtcCatalog.explain("P0299").descriptionCs)
        shows("P2463 [Čekající] raw 24 63")
        shows(DtcCatalog.explain("P2463").descriptionCs)
        shows("PID 0C: - (NO_DATA)")
        shows("Readiness: 00 70 E5 00")
        shows("Otáčky motoru: 1726 ot/min")
        shows("Úplnost: COMPLETE")
        shows("Uložené snapshoty (1)")
        assertTrue(c.snapshots.single().complete)
    }

    @Test
    fun liveDataOnceAndRecorded() {
        simulator()
        tap("Živá data")
        Phone.settle { c.liveReadings.isNotEmpty() }
        shows("Rychlost vozidla: 0 km/h")
        record()
        val rpm = c.liveCapture!!.series.first()
        assertTrue(rpm.validCount > 0)
        shows("Otáčky motoru: ${rpm.validCount}/${rpm.samples.size} platných, %.2f Hz, min 1726, max 1726 ot/min".format(rpm.effectiveHz()))
        val stopped = c.liveCapture
        c.startLiveRecording(durationMs = 300)
        Phone.settle { c.liveCapture !== stopped && !c.busy }
        assertFalse(c.liveCapture!!.aborted)
        assertNull(c.message)
        assertTrue(c.liveCapture!!.series.all { it.validCount > 0 })
    }

    @Test
    fun vinIsMaskedAndReportedOnlyWithConsent() {
        simulator()
        scan()
        tap("Číst VIN")
        Phone.settle { c.vinRaw != null }
        shows("VIN: VF3**********0001")
        tap("Export JSON")
        assertFalse(File(c.reportPath!!).readText().contains("VF3IXLEREL0000001"))
        rule.onNode(isToggleable()).performScrollTo().performClick()
        tap("Export JSON")
        assertEquals("VF3IXLEREL0000001", JSONObject(File(c.reportPath!!).readText()).getString("vin"))
    }

    @Test
    fun exportsNeedAScanThenWriteJsonAndARealPdf() {
        simulator()
        tap("Export JSON")
        shows("Nejprve proveďte sken závad.")
        scan()
        record()
        tap("Export JSON")
        shows("Soubor: ${c.reportPath}")
        assertEquals("COMPLETE", JSONObject(File(c.reportPath!!).readText()).getString("completeness"))
        tap("Export PDF")
        assertTrue(c.message, c.reportPath!!.endsWith(".pdf"))
        val pdf = File(c.reportPath!!)
        val text = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }
        listOf(
            "IXLEREL OBD — diagnostický report (SIMULATED)", "P0299 [Potvrzené] raw=02 99",
            "Otáčky motoru: ${c.liveCapture!!.series.first().validCount}/", "Tento report NENÍ důkazem, že vozidlo nemá žádnou závadu.",
        ).forEach { assertTrue(it, text.contains(it)) }
    }

    @Test
    fun clearIsGatedThenSendsModeFourAndVerifies() {
        simulator()
        tap("Smazat závady")
        shows("Nejprve proveďte sken závad (vytvoří se před-zákrokový snapshot).")
        scan()
        shows(" - Chybí výslovné potvrzení napsané uživatelem.")
        shows(" - Uživatel nepřijal podmínky mazání.")
        tap("Smazat závady")
        Phone.settle { c.verification != null && !c.busy }
        assertEquals("Mazání: attempted=false, výsledek=UNKNOWN", c.log.last())
        // A scan whose snapshot cannot be saved leaves no pre-clear report behind.
        val snapshots = File(rule.activity.filesDir, "snapshots").apply { deleteRecursively(); writeText("") }
        tap("Sken závad")
        Phone.settle { c.message != null && !c.busy }
        shows(" - Chybí před-zákrokový report.")
        snapshots.delete()
        scan()
        shows("P0299 [Potvrzené] raw 02 99")
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("SMAZAT")
        shows("Brána splněna — mazání je povoleno.")
        tap("Smazat závady")
        Phone.settle { c.verification?.outcome == "CLEARED" && c.dtcRows.isEmpty() && !c.busy }
        shows("Výsledek mazání: CLEARED — ${c.verification!!.note}")
        assertTrue(c.log.contains("Mazání: attempted=true, výsledek=CLEARED"))
    }
}
