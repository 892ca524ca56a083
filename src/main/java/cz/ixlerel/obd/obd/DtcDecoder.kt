package cz.ixlerel.obd.obd

import cz.ixlerel.obd.elm.EcuMessage

/**
 * Dekodér DTC. Bere JEN ISO-TP-kompletní odpovědi na módy 03/07/0A;
 * neúplné odpovědi nahlásí jako issue. Ostatní služby (např. záporná
 * odpověď `0x7F`, což je NRC, ne DTC) se PŘESKOČÍ.
 *
 * Konvence count byte: některé vozy jej pošlou, jiné ne. Dekodér jej
 * rozpozná podle DÉLKY dat (ne pevným předpokladem) a případné
 * nesrovnání zapíše do issues — nikdy se nezahodí potichu.
 */
object DtcDecoder {

    fun decode(messages: List<EcuMessage>): DtcDecodeResult {
        val issues = mutableListOf<String>()
        val dtcs = mutableListOf<DecodedDtc>()
        var sawComplete = false

        for (msg in messages) {
            // 0x43, 0x47 and 0x4A are the positive replies to modes 03, 07 and 0A (mode + 0x40).
            // Everything else is skipped, including 0x7F.
            if (msg.service != 0x43 && msg.service != 0x47 && msg.service != 0x4A) continue
            // An incomplete response adds no codes. The issue it records makes the overall result
            // incomplete.
            if (!msg.complete) {
                issues.add("neúplná odpověď DTC (ISO-TP) — kódy nemusí být všechny")
                continue
            }
            sawComplete = true
            // payload[0] = service(mode+0x40); zbytek = DTC bajty, možná s count
            val body = msg.payload.drop(1)
            // An empty body still counts as complete, so a bare 0x43 gives noFaultsReported.
            if (body.isEmpty()) continue

            var data = body
            if (data.size % 2 != 0) {
                // Konvence count byte: heuristika — pokud první bajt souhlasí
                // s (zbytek/2), je to count byte; jinak je to nesrovnané.
                val first = data[0]
                // For example, body 02 01 33 04 20 has 5 bytes and the first byte is 2 = 4/2. The
                // 02 is dropped, which leaves P0133 and P0420. CAN vehicles always send this count
                // byte, so it is no issue.
                if ((data.size - 1) % 2 == 0 && first == (data.size - 1) / 2) {
                    data = data.drop(1)
                } else {
                    issues.add("délka dat DTC není násobkem 2 B (${data.size} B) — zbytek ignorován")
                    data = data.dropLast(data.size % 2)
                }
            }
            var i = 0
            while (i + 1 < data.size) {
                val b1 = data[i]; val b2 = data[i + 1]
                // A 00 00 pair is treated as padding, so P0000 is never reported.
                if (b1 == 0x00 && b2 == 0x00) { i += 2; continue } // padding
                dtcs.add(decodePair(b1, b2))
                i += 2
            }
        }
        // If no complete message was seen, both noFaultsReported and complete stay false.
        val noFaults = sawComplete && dtcs.isEmpty()
        return DtcDecodeResult(
            complete = sawComplete && issues.isEmpty(),
            noFaultsReported = noFaults,
            dtcs = dtcs,
            issues = issues
        )
    }

    /** Jeden DTC ze dvou bajtů dle SAE J2012 (raw = skutečné bajty ECU). */
    fun decodePair(b1: Int, b2: Int): DecodedDtc {
        // The top two bits of b1 select P, C, B or U. For example, C1 23 decodes to U0123.
        val prefix = charArrayOf('P', 'C', 'B', 'U')[(b1 shr 6) and 0x03]
        // Only two bits are used, so the second character is always 0 to 3.
        val second = (b1 shr 4) and 0x03
        val rest1 = b1 and 0x0F
        val rest2 = (b2 shr 4) and 0x0F
        val rest3 = b2 and 0x0F
        val code = buildString {
            append(prefix)
            append(second.toString(16).uppercase())
            append(rest1.toString(16).uppercase())
            append(rest2.toString(16).uppercase())
            append(rest3.toString(16).uppercase())
        }
        val raw = String.format("%02X %02X", b1, b2)
        return DecodedDtc(code = code, system = prefix, rawHex = raw)
    }
}
