/*
 * Checks the protocol layer against literal adapter text and byte lists. ElmParser turns raw
 * replies into a status, text lines and EcuMessage payloads, and DtcDecoder and PidCatalog turn
 * those payloads into fault codes and values. Handshake drives an ElmSession over a transport and
 * sums the replies into an outcome and a capability record. Each case feeds exact input and
 * asserts the exact result.
 */
package cz.ixlerel.obd

import cz.ixlerel.obd.elm.EcuMessage
import cz.ixlerel.obd.elm.ElmParser
import cz.ixlerel.obd.elm.ElmSession
import cz.ixlerel.obd.elm.ParseStatus
import cz.ixlerel.obd.obd.DtcDecoder
import cz.ixlerel.obd.obd.Handshake
import cz.ixlerel.obd.obd.PidCatalog
import cz.ixlerel.obd.transport.ElmTransport
import cz.ixlerel.obd.transport.SimulatedTransport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Parser, DTC and PID decoding, and the handshake outcome. */
class ProtocolRulesTest {

    @Test
    fun parserStripsEchoAndPromptAndReadsHeaderedFrames() {
        // The echo "010C" is dropped, and the "04" after the 7E8 header is the length byte, so
        // four data bytes follow: 41 0C 1A F8.
        val r = ElmParser.parse("010C\r7E8 04 41 0C 1A F8\r\r>", "010C")
        assertTrue(r.echoRemoved && r.promptSeen && r.hadHeaders)
        assertEquals(ParseStatus.OK, r.status)
        assertEquals(listOf(0x41, 0x0C, 0x1A, 0xF8), r.messages.single().payload)
        assertEquals(0x0C, r.messages.single().pid)
        // AT replies are text even when they look like hex.
        val at = ElmParser.parse("A6\r>", "ATDPN")
        assertEquals(listOf("A6"), at.text)
        assertTrue(at.messages.isEmpty())
        // A single frame padded to eight data bytes, and a 29-bit header fused with its data.
        val padded = ElmParser.parse("7E8 06 41 00 BE 3F A8 13 00\r>", "0100")
        assertEquals(listOf(0x41, 0x00, 0xBE, 0x3F, 0xA8, 0x13), padded.messages.single().payload)
        // With no spaces, the first eight hex digits are taken as the 29-bit header, then 04 as
        // the length, then four data bytes.
        val fused = ElmParser.parse("18DAF11004410C1AF8\r>", "010C").messages.single()
        assertEquals("18DAF110", fused.header)
        assertEquals(listOf(0x41, 0x0C, 0x1A, 0xF8), fused.payload)
    }

    @Test
    fun parserReassemblesMultiFrameAndFlagsASkippedSequence() {
        // The first frame "10 14" announces 0x14 = 20 bytes and carries six of them; consecutive
        // frames 21 and 22 carry seven each, and 6 + 7 + 7 = 20.
        val first = "7E8 10 14 49 02 01 56 46 33"
        val vin = ElmParser.parse("$first\r7E8 21 49 58 4C 45 52 45 4C\r7E8 22 30 30 30 30 30 30 31\r>", "0902")
        assertEquals(1, vin.multiFrameMessages)
        assertTrue(vin.messages.single().complete)
        assertEquals("VF3IXLEREL0000001", vin.messages.single().payload.drop(3).map { it.toChar() }.joinToString(""))
        // Frame 21 is missing, so the sequence jumps from the first frame to 22: the message is
        // kept but marked incomplete, with TRUNCATED status.
        val skipped = ElmParser.parse("$first\r7E8 22 30 30 30 30 30 30 31\r>", "0902")
        assertEquals(ParseStatus.TRUNCATED, skipped.status)
        assertFalse(skipped.messages.single().complete)
    }

    @Test
    fun parserClassifiesAdapterTexts() {
        mapOf(
            "NO DATA" to ParseStatus.NO_DATA, "UNABLE TO CONNECT" to ParseStatus.BUS_ERROR,
            "STOPPED" to ParseStatus.STOPPED, "?" to ParseStatus.UNKNOWN_COMMAND,
            "BUFFER FULL" to ParseStatus.PROTOCOL_ERROR, "" to ParseStatus.EMPTY,
        ).forEach { (text, status) -> assertEquals(text, status, ElmParser.parse("$text\r>", "0100").status) }
    }

    private fun msg(vararg bytes: Int, complete: Boolean = true) = EcuMessage("7E8", bytes[0], null, bytes.toList(), complete)

    @Test
    fun dtcDecoderHandlesCountBytePaddingAndIncompleteReplies() {
        // 43 is the reply to service 03, and 02 counts two codes, one per byte pair: 01 33 is
        // P0133, and 04 20 is P0420.
        val counted = DtcDecoder.decode(listOf(msg(0x43, 0x02, 0x01, 0x33, 0x04, 0x20)))
        assertEquals(listOf("P0133", "P0420"), counted.dtcs.map { it.code })
        assertTrue(counted.complete)
        // C1 has its top two bits set, which selects U, and its low bits give 01, so C1 23 reads
        // U0123. The 00 00 pair is padding and gives no code, and the 7F message does not make the
        // result incomplete.
        val padded = DtcDecoder.decode(listOf(msg(0x43, 0xC1, 0x23, 0x00, 0x00), msg(0x7F, 0x03, 0x11)))
        assertEquals(listOf("U0123"), padded.dtcs.map { it.code })
        assertEquals("C1 23", padded.dtcs.single().rawHex)
        assertTrue(padded.complete)
        assertTrue(DtcDecoder.decode(listOf(msg(0x47))).noFaultsReported)
        val cut = DtcDecoder.decode(listOf(msg(0x43, 0x02, 0x99, complete = false)))
        assertFalse(cut.complete || cut.noFaultsReported)
        assertTrue(cut.dtcs.isEmpty() && cut.issues.size == 1)
    }

    @Test
    fun pidCatalogRoundsAndRefusesShortOrUnknownData() {
        // PID 0C is (256·A + B) / 4: 0x1AF8 = 6904, and 6904 / 4 = 1726.
        assertEquals(1726.0, PidCatalog.decode(listOf(0x41, 0x0C, 0x1A, 0xF8))!!.value!!, 0.0)
        // PID 04 is A · 100 / 255: 128 gives 50.196…, which rounds to one decimal as 50.2.
        assertEquals(50.2, PidCatalog.decode(listOf(0x41, 0x04, 128))!!.value!!, 0.0)
        val short = PidCatalog.decode(listOf(0x41, 0x0C, 0x1A))!!
        assertFalse(short.valid)
        assertNull(short.value)
        val unknown = PidCatalog.decode(listOf(0x41, 0x33, 0x01))!!
        assertFalse(unknown.valid)
        assertEquals("Neznámý PID", unknown.nameCs)
        assertNull(PidCatalog.decode(listOf(0x42, 0x0C, 0x1A, 0xF8)))
    }

    @Test
    fun supportedPidBitmapRunsMostSignificantBitFirst() {
        // Each bitmap byte covers eight PIDs, high bit first. BE = 1011 1110 gives 1, 3, 4, 5, 6,
        // 7; 1F gives 12 to 16; A8 gives 17, 19, 21; 13 gives 28, 31, 32.
        assertEquals(
            listOf(1, 3, 4, 5, 6, 7, 12, 13, 14, 15, 16, 17, 19, 21, 28, 31, 32),
            PidCatalog.decodeSupported(listOf(0x41, 0x00, 0xBE, 0x1F, 0xA8, 0x13), basePid = 0x00)
        )
        assertTrue(PidCatalog.decodeSupported(listOf(0x41, 0x20, 0xBE, 0x1F, 0xA8, 0x13), basePid = 0x00).isEmpty())
        assertTrue(PidCatalog.decodeSupported(listOf(0x41, 0x00, 0xBE), basePid = 0x00).isEmpty())
    }

    /** An adapter that answers each command with [answer]. */
    private class Scripted(private val answer: (String) -> String) : ElmTransport {
        /**
         * Keeps the last command written, trimmed, so that the next read answers for it; the read
         * timeout is ignored.
         */
        private var last = ""
        override val label = "scripted"
        override suspend fun write(text: String) { last = text.trim() }
        override suspend fun readUntilPrompt(timeoutMs: Long) = answer(last)
        override suspend fun close() = Unit
    }

    @Test
    fun handshakeTellsASilentAdapterFromASilentEcu() = runBlocking {
        // An empty reply to ATZ ends the handshake at once: only ATZ is sent, and the outcome
        // blames the adapter.
        val silent = Handshake.run(ElmSession(Scripted { "" }), "REAL_VEHICLE")
        assertEquals("ADAPTER_NOT_RESPONDING", silent.outcome)
        assertEquals(listOf("ATZ"), silent.steps.map { it.command })

        // AT commands succeed while OBD requests get NO DATA, so the adapter counts as ready, the
        // ECU as not responding, and a note records the empty 0100.
        val noEcu = Handshake.run(ElmSession(Scripted { if (it.startsWith("AT")) "OK\r>" else "NO DATA\r>" }), "REAL_VEHICLE")
        assertEquals("ADAPTER_READY", noEcu.outcome)
        assertFalse(noEcu.capability.ecuResponded)
        assertTrue(noEcu.capability.notes.any { it.startsWith("0100 nevrátilo data") })

        val sim = Handshake.run(ElmSession(SimulatedTransport()), "SIMULATED")
        assertTrue(sim.capability.ecuResponded)
        assertEquals(12.4, sim.capability.voltage!!, 0.0)
        assertTrue(0x0C in sim.capability.supportedPids)
    }
}
