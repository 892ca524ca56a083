/*
 * Decodes raw Service 01 response bytes into PidReading values using a fixed table of per-PID
 * formulas, and expands supported-PID bitmap responses into PID numbers. decode checks the 0x41
 * header, then looks up the spec by the second byte. The remaining bytes go through a length
 * check, the formula, a finite check, rounding and a range check. Each failure returns an invalid
 * reading with a reason. Null comes back only for a frame that is too short or has the wrong
 * header.
 */
package cz.ixlerel.obd.obd

import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Katalog vzorců Service 01.
 *
 * Každá položka nese fyzikální rozsah [min, max]. Dekódovaná hodnota mimo rozsah se
 * zahodí a údaj se označí jako neplatný.
 */
object PidCatalog {

    /**
     * Each lambda receives the data bytes after service and PID. For example, rpm bytes 1A F8 give
     * (26·256+248)/4 = 1726.0.
     */
    private val specs: List<PidSpec> = listOf(
        PidSpec(0x04, "engine_load", "Vypočtené zatížení motoru", "%", 1, 1, 0.0, 100.0, { it[0] * 100.0 / 255.0 }),
        PidSpec(0x05, "coolant_temp", "Teplota chladicí kapaliny", "°C", 1, 0, -40.0, 215.0, { it[0] - 40.0 }),
        PidSpec(0x0B, "intake_map", "Tlak v sacím potrubí", "kPa", 1, 0, 0.0, 255.0, { it[0].toDouble() }),
        PidSpec(0x0C, "rpm", "Otáčky motoru", "ot/min", 2, 2, 0.0, 16383.75, { ((it[0] shl 8) + it[1]) / 4.0 }),
        PidSpec(0x0D, "speed", "Rychlost vozidla", "km/h", 1, 0, 0.0, 255.0, { it[0].toDouble() }),
        PidSpec(0x0F, "intake_air_temp", "Teplota nasávaného vzduchu", "°C", 1, 0, -40.0, 215.0, { it[0] - 40.0 }),
        PidSpec(0x10, "maf", "Hmotnostní průtok vzduchu (MAF)", "g/s", 2, 2, 0.0, 655.35, { ((it[0] shl 8) + it[1]) / 100.0 }),
        PidSpec(0x11, "throttle", "Poloha škrtící klapky", "%", 1, 1, 0.0, 100.0, { it[0] * 100.0 / 255.0 }),
        PidSpec(0x2F, "fuel_level", "Hladina paliva", "%", 1, 1, 0.0, 100.0, { it[0] * 100.0 / 255.0 }),
        PidSpec(0x42, "module_voltage", "Napětí řídicí jednotky", "V", 2, 2, 0.0, 65.535, { ((it[0] shl 8) + it[1]) / 1000.0 }),
        PidSpec(0x46, "ambient_temp", "Teplota okolí", "°C", 1, 0, -40.0, 215.0, { it[0] - 40.0 }),
        PidSpec(0x5C, "engine_oil_temp", "Teplota motorového oleje", "°C", 1, 0, -40.0, 215.0, { it[0] - 40.0 }),
    )

    /**
     * associateBy keeps the last entry for a repeated PID, so PIDs in specs must stay unique.
     */
    private val byPid: Map<Int, PidSpec> = specs.associateBy { it.pid }

    /** Hlavní vstup: surové bytes odpovědi → čitelný údaj. Null = rámec není Service 01 nebo je příliš krátký. */
    fun decode(payload: List<Int>): PidReading? {
        val service = payload.getOrNull(0) ?: return null
        val pid = payload.getOrNull(1) ?: return null
        if (service != 0x41) return null

        val spec = byPid[pid]
        // A two-byte payload leaves an empty list here, which the length check below then rejects.
        val data = payload.drop(2)
        val rawHex = data.joinToString(" ") { "%02X".format(it) }

        // An unknown PID still produces a reading, so callers can show its raw bytes.
        if (spec == null) {
            return PidReading(
                pid = pid,
                key = "pid_%02x".format(pid),
                nameCs = "Neznámý PID",
                unit = "",
                value = null,
                valid = false,
                rawHex = rawHex,
                reason = "PID není v katalogu — hodnota se neinterpretuje.",
            )
        }
        if (data.size < spec.bytes) {
            return PidReading(
                pid, spec.key, spec.nameCs, spec.unit, null, false, rawHex,
                "Neúplná data: čekáno ${spec.bytes} B, přišlo ${data.size} B.",
            )
        }

        val raw = spec.decode(data)
        if (raw.isInfinite() || raw.isNaN()) {
            return PidReading(
                pid, spec.key, spec.nameCs, spec.unit, null, false, rawHex,
                "Dekódovaná hodnota není konečné číslo.",
            )
        }
        // Rounding happens before the range check. With 1 decimal, 50.196 becomes 50.2.
        val value = (raw * 10.0.pow(spec.decimals)).roundToLong() / 10.0.pow(spec.decimals)
        // A value outside the range is reported as invalid with value null, not clamped to the
        // limit.
        if (value < spec.min || value > spec.max) {
            return PidReading(
                pid, spec.key, spec.nameCs, spec.unit, null, false, rawHex,
                "Hodnota $value je mimo fyzikální rozsah ${spec.min}–${spec.max} ${spec.unit}.",
            )
        }
        return PidReading(pid, spec.key, spec.nameCs, spec.unit, value, true, rawHex)
    }

    /**
     * Dekóduje bitovou mapu podporovaných PIDů.
     * Odpověď 41 <base> B0 B1 B2 B3 → vrací seznam číselných PIDů podle bitů.
     */
    fun decodeSupported(payload: List<Int>, basePid: Int): List<Int> {
        if (payload.getOrNull(0) != 0x41 || payload.getOrNull(1) != basePid) return emptyList()
        // Any bytes after the four bitmap bytes are ignored.
        val bytes = payload.drop(2).take(4)
        if (bytes.size < 4) return emptyList()
        val out = mutableListOf<Int>()
        for (i in 0 until 4) {
            val byte = bytes[i]
            for (bit in 0 until 8) {
                // The most significant bit maps to the lowest PID. With base 0x00, byte 1 bit 3
                // gives 0+8+3+1 = 0x0C.
                if (byte and (0x80 shr bit) != 0) out += basePid + i * 8 + bit + 1
            }
        }
        return out
    }
}
