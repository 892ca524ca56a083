/*
 * Checks the write safety rules. ReadOnlyGuard lets read commands through with no permit and
 * refuses write commands without a WritePermit, and WritePermit.forClear throws for a closed clear
 * gate. The gate opens only when the given ClearPreconditions are all met. ClearWorkflow must send
 * nothing through a closed gate, and its verification compares DTC sets read before and after a
 * clear.
 */
package cz.ixlerel.obd

import cz.ixlerel.obd.elm.CommandChannel
import cz.ixlerel.obd.elm.ElmParser
import cz.ixlerel.obd.elm.ParsedResponse
import cz.ixlerel.obd.obd.ClearWorkflow
import cz.ixlerel.obd.obd.DecodedDtc
import cz.ixlerel.obd.obd.DtcDecodeResult
import cz.ixlerel.obd.safety.ClearPreconditions
import cz.ixlerel.obd.safety.ReadOnlyGuard
import cz.ixlerel.obd.safety.WritePermit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Read-only guard, clear gate and clear verification. */
class SafetyRulesTest {

    /**
     * All seven preconditions are met, with 12.4 V of battery; each case below breaks exactly one
     * of them.
     */
    private val ready = ClearPreconditions(true, true, true, "snap-1", true, 12.4, true)

    @Test
    fun guardLetsReadsThroughAndRefusesWritesWithoutAPermit() {
        listOf("ATZ", "ATSP0", "ATRV", "0100", "020C00", "03", "07", "0A", "0902").forEach { ReadOnlyGuard.assertAllowed(it, null) }
        listOf("04", "08", "14", "2E F1 90 00", "31 01 FF 00", "ATMA").forEach { command ->
            assertThrows(command, SecurityException::class.java) { ReadOnlyGuard.assertAllowed(command, null) }
        }
        // A clear permit lets 04 through, yet the same permit still refuses 14.
        val permit = WritePermit.forClear(ReadOnlyGuard.evaluateClearGate(ready))
        ReadOnlyGuard.assertAllowed("04", permit)
        assertThrows(SecurityException::class.java) { ReadOnlyGuard.assertAllowed("14", permit) }
    }

    @Test
    fun eachUnmetPreconditionBlocksTheGateAndItsPermit() {
        assertTrue(ReadOnlyGuard.evaluateClearGate(ready).allowed)
        listOf(
            ready.copy(connected = false), ready.copy(ecuResponded = false),
            ready.copy(explicitConfirmationTyped = false), ready.copy(preClearSnapshotId = null),
            ready.copy(preClearReportAvailable = false), ready.copy(batteryVoltage = null),
            ready.copy(batteryVoltage = 11.4), ready.copy(userAccepted = false),
        ).forEach { p ->
            val gate = ReadOnlyGuard.evaluateClearGate(p)
            assertFalse(p.toString(), gate.allowed)
            // Each broken precondition gives exactly one reason. Since 11.4 V fails where 12.4 V
            // passes, the voltage floor lies between them.
            assertEquals(p.toString(), 1, gate.reasonsCs.size)
            assertThrows(IllegalStateException::class.java) { WritePermit.forClear(gate) }
        }
    }

    /**
     * noFaultsReported is true only for a complete, empty set; each code's first letter is passed
     * as its second field.
     */
    private fun set(vararg codes: String, complete: Boolean = true) =
        DtcDecodeResult(complete, complete && codes.isEmpty(), codes.map { DecodedDtc(it, it[0], "") }, emptyList())

    @Test
    fun blockedGateSendsNoClear() = runBlocking {
        val sent = mutableListOf<String>()
        // Records every command it is asked to run and answers NO DATA, so an empty list proves
        // that nothing reached the adapter.
        val channel = object : CommandChannel {
            override suspend fun execute(command: String, timeoutMs: Long, permit: cz.ixlerel.obd.safety.WritePermit?): ParsedResponse {
                sent += command
                return ElmParser.parse("NO DATA\r>", command)
            }
        }
        val before = ClearWorkflow.DtcSets(set("P0299"), set(), set())
        // Missing typed confirmation closes the gate, so no clear is attempted and the outcome
        // stays UNKNOWN.
        val result = ClearWorkflow.run(channel, ready.copy(explicitConfirmationTyped = false), before)
        assertFalse(result.attempted)
        assertEquals("UNKNOWN", result.verification.outcome)
        assertTrue(sent.isEmpty())
    }

    @Test
    fun verificationNeverClaimsMoreThanTheReadbackShows() {
        val before = ClearWorkflow.DtcSets(set("P0299"), set("P2463"), set())
        val empty = ClearWorkflow.DtcSets(set(), set(), set())
        // As the cases show, nothing before gives NOTHING_TO_CLEAR, a permanent code left gives
        // PERMANENT_REMAINS, a confirmed code left gives PARTIAL, and all sets empty gives
        // CLEARED.
        assertEquals("CLEARED", ClearWorkflow.verify(before, empty).outcome)
        assertEquals("NOTHING_TO_CLEAR", ClearWorkflow.verify(empty, empty).outcome)
        assertEquals("PERMANENT_REMAINS", ClearWorkflow.verify(before, empty.copy(permanent = set("P0299"))).outcome)
        assertEquals("PARTIAL", ClearWorkflow.verify(before, empty.copy(confirmed = set("P0299"))).outcome)
        assertEquals("UNKNOWN", ClearWorkflow.verify(before, null).outcome)
        // An incomplete readback counts as UNKNOWN even when it is empty, so a cut read is never
        // taken as cleared.
        assertEquals("UNKNOWN", ClearWorkflow.verify(before, empty.copy(confirmed = set(complete = false))).outcome)
        assertEquals("UNKNOWN", ClearWorkflow.verify(before, empty.copy(permanent = set(complete = false))).outcome)
    }
}
