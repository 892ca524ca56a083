/*
 * Emulates an ELM327 adapter in memory. Write stores the normalised command, and readUntilPrompt
 * builds the reply to it, so each write is answered by the next read. The reply format follows the
 * echo, header and space flags, which the AT commands toggle. Every data reply goes through frame,
 * which renders the bytes as hex text and, with headers on, as 7E8 frames. The DTC lists are kept
 * as text and encoded on each read, so clearing with 04 shows up in later 03 and 07 replies.
 */
package cz.ixlerel.obd.transport

import kotlinx.coroutines.delay

/**
 * Vestavěný simulátor ELM327. Mění aktivní příkaz na **byte-přesně
 * konzistentní** odpověď: DTC payload složí funkce [encode], engine-frame je
 * 7E8 + payload.
 *
 * Oddělení simulátoru od reálného HW je plné — tady žádný Bluetooth není.
 */
class SimulatedTransport : ElmTransport {

    override val label = "SIMULATED · ELM327 v1.5 (simulátor)"

    /**
     * These start with the same three values that ATZ restores.
     */
    private var echo = true          // ATE0 → false
    private var headers = false      // ATH1 → true
    private var spaces = true        // ATS0 → false
    /**
     * Set by write and never cleared by a read, so reading twice answers the same command twice;
     * before the first write the read returns an empty string.
     */
    private var lastCommand: String? = null

    private val confirmed = mutableListOf("P0299")
    private val pending = mutableListOf("P2463")
    private val permanent = mutableListOf<String>()

    override suspend fun write(text: String) {
        // Trimming and uppercasing make input like "ate0\r" match the "ATE0" case.
        lastCommand = text.trim().removeSuffix("\r").uppercase()
    }

    override suspend fun readUntilPrompt(timeoutMs: Long): String {
        val cmd = lastCommand ?: return ""
        // Simulovaná latence sondy.
        delay(5)
        val lines = mutableListOf<String>()
        // Echo is checked before the command runs, so the reply to ATE0 still starts with its own
        // echo line.
        if (echo) lines.add(cmd)

        when {
            // ---- řídicí příkazy ----
            cmd == "ATZ" -> { echo = true; headers = false; spaces = true; lines.add("ELM327 v1.5 (SIM)") }
            cmd == "ATI" -> lines.add("ELM327 v1.5 (SIM)")
            cmd == "ATE0" -> { echo = false; lines.add("OK") }
            cmd == "ATE1" -> { echo = true; lines.add("OK") }
            cmd == "ATL0" -> lines.add("OK")
            cmd == "ATS0" -> { spaces = false; lines.add("OK") }
            cmd == "ATS1" -> { spaces = true; lines.add("OK") }
            cmd == "ATH1" -> { headers = true; lines.add("OK") }
            cmd == "ATH0" -> { headers = false; lines.add("OK") }
            cmd == "ATDP" -> lines.add("AUTO, ISO 15765-4 (CAN 11/500)")
            cmd == "ATDPN" -> lines.add("A6")
            cmd == "ATRV" -> lines.add("12.4V")
            // Catch-all that answers OK to any other AT command; it must stay after the specific
            // AT cases, because when takes the first match.
            cmd.startsWith("AT") -> lines.add("OK")

            // ---- live PID ----
            cmd == "0100" -> lines.addAll(frame(listOf(0x41, 0x00, 0x98, 0x3B, 0x80, 0x00)))
            cmd == "0101" -> lines.addAll(frame(listOf(0x41, 0x01, 0x00, 0x70, 0xE5, 0x00)))
            cmd == "010C" -> lines.addAll(frame(listOf(0x41, 0x0C, 0x1A, 0xF8)))
            cmd == "010D" -> lines.addAll(frame(listOf(0x41, 0x0D, 0)))
            cmd == "0105" -> lines.addAll(frame(listOf(0x41, 0x05, 123)))
            cmd == "0104" -> lines.addAll(frame(listOf(0x41, 0x04, 82)))
            cmd == "010B" -> lines.addAll(frame(listOf(0x41, 0x0B, 101)))
            // 4000 is split into its high and low bytes, 0x0F and 0xA0.
            cmd == "0110" -> lines.addAll(frame(listOf(0x41, 0x10, 4000 shr 8, 4000 and 0xFF)))
            cmd == "010F" -> lines.addAll(frame(listOf(0x41, 0x0F, 25 + 40)))

            // ---- DTC ----
            cmd == "03" -> lines.addAll(frame(listOf(0x43) + encodeAll(confirmed)))
            cmd == "07" -> lines.addAll(frame(listOf(0x47) + encodeAll(pending)))
            cmd == "0A" -> lines.addAll(frame(listOf(0x4A) + encodeAll(permanent)))
            // Only confirmed and pending are cleared; permanent is left as it is.
            cmd == "04" -> { confirmed.clear(); pending.clear(); lines.addAll(frame(listOf(0x44))) }

            // ---- VIN (mode 09 PID 02) ----
            cmd == "0902" -> {
                val vin = "VF3IXLEREL0000001"
                // Three header bytes plus 17 characters make 20 bytes, so with headers on this
                // reply goes out as several frames.
                val bytes = mutableListOf(0x49, 0x02, 0x01)
                vin.forEach { bytes.add(it.code) }
                lines.addAll(frame(bytes))
            }

            else -> lines.add("NO DATA")
        }

        // Lines are joined by CR, and the reply ends with an empty line and the > prompt.
        return lines.joinToString("\r") + "\r\r>"
    }

    override suspend fun close() { /* nic — simulátor nemá spojení */ }

    /** Zabalí výstupní payload pod konfigurací formátování (headers/spaces). */
    private fun frame(payload: List<Int>): List<String> {
        val sep = if (spaces) " " else ""
        // Without headers each byte becomes two uppercase hex digits, e.g. 0x43, 0x02, 0x99 gives
        // "43 02 99", or "430299" with spaces off.
        if (!headers) return listOf(payload.joinToString(sep) { it.toString(16).uppercase().padStart(2, '0') })
        if (payload.size <= 7) {
            // A single frame gets a length byte in front, e.g. "7E8 03 43 02 99".
            return listOf("7E8$sep" + (listOf(payload.size) + payload).joinToString(sep) { it.toString(16).uppercase().padStart(2, '0') })
        }
        // ISO-TP multi-frame: first frame (0x10|hi, lo, 6B) + consecutive.
        val out = mutableListOf<String>()
        // For the 20-byte VIN this gives 10 14 followed by the first 6 payload bytes.
        val first = listOf((payload.size shr 8 and 0x0F) or 0x10, payload.size and 0xFF) + payload.take(6)
        out.add("7E8$sep" + first.joinToString(sep) { it.toString(16).uppercase().padStart(2, '0') })
        var idx = 1
        var rest = payload.drop(6)
        while (rest.isNotEmpty()) {
            // Each following frame holds up to 7 bytes under index 0x21, 0x22 and so on; the 14
            // VIN bytes left fill 21 and 22.
            val chunk = listOf(0x20 or idx) + rest.take(7)
            out.add("7E8$sep" + chunk.joinToString(sep) { it.toString(16).uppercase().padStart(2, '0') })
            idx++
            rest = rest.drop(7)
        }
        return out
    }

    private fun encodeAll(codes: List<String>): List<Int> {
        val out = mutableListOf<Int>()
        codes.forEach { out.addAll(encode(it)) }
        return out
    }

    /** kód → 2 bajty (SAE J2012). */
    private fun encode(code: String): List<Int> {
        val c = code.uppercase()
        val sysBits = mapOf('P' to 0, 'C' to 1, 'B' to 2, 'U' to 3)
        // A first letter outside P, C, B and U falls back to P's value 0.
        val sys = sysBits[c[0]] ?: 0
        val rest = c.substring(1)
        // The code needs a letter and then four hex digits; for P0299, b1 = 0x02 and b2 = (9 shl
        // 4) or 9 = 0x99.
        val b1 = (sys shl 6) or (rest[0].digitToInt(16) shl 4) or rest[1].digitToInt(16)
        val b2 = (rest[2].digitToInt(16) shl 4) or rest[3].digitToInt(16)
        return listOf(b1, b2)
    }
}
