package cz.ixlerel.obd.elm

/**
 * Rozpoznání a parser ELM327 odpovědí — čisté funkce bez stavu.
 *
 * Zpracovává:
 * - echo (první řádek, pokud se shoduje s odeslaným příkazem)
 * - `NO DATA`, `UNABLE TO CONNECT`, `STOPPED`, `BUS INIT...`, `?`, `OK`,
 *   `SEARCHING...`, `CAN ERROR`, `ERROR`, `BUFFER FULL`, `<DATA ERROR`
 * - prázdné řádky / trailing whitespace / smíšené CR LF
 * - více ECU najednou — zprávy se rozdělují podle CAN header (11-bit `7EA`
 *   nebo 29-bit `18DAF110`)
 * - ISO-TP single frame (`0x0N`) a multi frame (`0x1N` first frame +
 *   `0x2N` consecutive frames), včetně přeskakujícího seq number
 * - OBD2 payload bajty drží ve správném pořadí s tolerancí k mezerám
 */
object ElmParser {

    private enum class Kind {
        DATA, TEXT, SEARCHING, NO_DATA, UNABLE, STOPPED, BUS_INIT, QUESTION,
        ERROR, CAN_ERROR, BUFFER_FULL, DATA_ERROR, OK, EMPTY
    }

    private val textPatterns: List<Pair<Regex, Kind>> = listOf(
        Regex("^SEARCHING\\.*$", RegexOption.IGNORE_CASE) to Kind.SEARCHING,
        Regex("^NO DATA$", RegexOption.IGNORE_CASE) to Kind.NO_DATA,
        Regex("^UNABLE TO CONNECT$", RegexOption.IGNORE_CASE) to Kind.UNABLE,
        Regex("^STOPPED$", RegexOption.IGNORE_CASE) to Kind.STOPPED,
        Regex("^BUS INIT\\b.*$", RegexOption.IGNORE_CASE) to Kind.BUS_INIT,
        Regex("^\\?$") to Kind.QUESTION,
        Regex("^OK$", RegexOption.IGNORE_CASE) to Kind.OK,
        Regex("^CAN ERROR$", RegexOption.IGNORE_CASE) to Kind.CAN_ERROR,
        Regex("^ERROR$", RegexOption.IGNORE_CASE) to Kind.ERROR,
        Regex("^BUFFER FULL$", RegexOption.IGNORE_CASE) to Kind.BUFFER_FULL,
        Regex("^<?DATA ERROR$", RegexOption.IGNORE_CASE) to Kind.DATA_ERROR,
        // Další hlášky adaptéru, klasifikované jako obecná chyba (ERROR).
        Regex("^FB ERROR$", RegexOption.IGNORE_CASE) to Kind.ERROR,
        Regex("^LV RESET$", RegexOption.IGNORE_CASE) to Kind.ERROR,
    )

    private val hexTokenRegex = Regex("^[0-9A-F]+$")

    /**
     * Rozparsuje výstup z OBD2 dotazu.
     * @param raw syrový text vrácený adaptérem k odeslanému [request].
     */
    fun parse(raw: String, request: String): ParsedResponse {
        val normalizedRaw = raw.replace("\r\n", "\n").replace("\r", "\n")

        // ------------------------------------------------------------------
        // Pass 1/2 — prompt + echo strip: řádek shodný s odeslaným příkazem
        // se zahodí.
        val promptSeen = normalizedRaw.contains('>')
        // The prompt character is removed wherever it appears, not only at the end.
        val withoutPrompt = normalizedRaw.replace(">", "")

        val rawLines = withoutPrompt.split("\n").map { it.trim() }.filter { it.isNotEmpty() }

        val notes = mutableListOf<String>()
        var echoRemoved = false
        val lines = if (rawLines.isNotEmpty()) {
            // The echo match ignores whitespace and case, so "01 0C" matches the echo "010C". Only
            // the first non-empty line is checked.
            val cmd = request.replace(Regex("\\s+"), "").uppercase()
            val first = rawLines.first().replace(Regex("\\s+"), "").uppercase()
            if (first == cmd) {
                echoRemoved = true
                rawLines.drop(1)
            } else {
                rawLines
            }
        } else {
            rawLines
        }

        // ------------------------------------------------------------------
        // Pass 3 — klasifikace řádků
        val classified = lines.map(::classify)

        // ------------------------------------------------------------------
        // AT odpovědi jsou textové: hex-like řádky se u nich berou jako text,
        // ne jako ECU payload.
        val atRequest = request.trim().uppercase().startsWith("AT")
        // For AT commands a hex-looking reply such as "A6" goes to textLines, and no frames are
        // built.
        val dataLines = if (atRequest) emptyList() else classified.filter { it.kind == Kind.DATA }
        val textLines = classified
            .filter {
                (atRequest && it.kind == Kind.DATA) ||
                    it.kind == Kind.TEXT ||
                    it.kind == Kind.OK
            }
            .map { it.raw }

        // ------------------------------------------------------------------
        // Pass 4 — skládání framů (single nebo multi frame reassembly)
        val frames = splitFrames(dataLines)
        val hadHeaders = frames.any { it.header != null }
        val messages: List<EcuMessage>
        val multiFrameMessages: Int

        if (frames.isEmpty()) {
            messages = emptyList()
            multiFrameMessages = 0
        } else {
            val grouped = groupByHeader(frames)
            var mfCount = 0
            val builtMessages = mutableListOf<EcuMessage>()
            for (group in grouped) {
                val msg = reassemble(group)
                if (msg.frameCount > 1) mfCount++
                msg.note?.let { notes.add(it) }
                val head = msg.payload.firstOrNull()
                // A group whose payload is empty produces no message, only a note.
                if (head == null) {
                    notes.add("rámec bez datového bajtu (prázdný payload)")
                    continue
                }
                // A positive reply to services 01, 02, 06 and 09 carries the PID in the byte after
                // the service byte. Other services get no PID.
                val pid = when (head) {
                    0x41, 0x42, 0x46, 0x49 -> msg.payload.getOrNull(1)
                    else -> null
                }
                builtMessages.add(
                    EcuMessage(
                        header = msg.header,
                        service = head,
                        pid = pid,
                        payload = msg.payload,
                        complete = msg.complete,
                    )
                )
            }
            messages = builtMessages
            multiFrameMessages = mfCount
        }

        // ------------------------------------------------------------------
        // Status odpovědi
        val status: ParseStatus = when {
            dataLines.isEmpty() && hasKind(classified, Kind.NO_DATA) -> ParseStatus.NO_DATA
            dataLines.isEmpty() && (
                hasKind(classified, Kind.UNABLE) ||
                    hasKind(classified, Kind.CAN_ERROR) ||
                    hasKind(classified, Kind.BUS_INIT)
                ) -> ParseStatus.BUS_ERROR
            dataLines.isEmpty() && hasKind(classified, Kind.STOPPED) -> ParseStatus.STOPPED
            dataLines.isEmpty() && hasKind(classified, Kind.QUESTION) -> ParseStatus.UNKNOWN_COMMAND
            // ERROR (vč. FB ERROR / LV RESET), BUFFER FULL a <DATA ERROR
            // vedou na PROTOCOL_ERROR.
            dataLines.isEmpty() && (
                hasKind(classified, Kind.ERROR) ||
                    hasKind(classified, Kind.BUFFER_FULL) ||
                    hasKind(classified, Kind.DATA_ERROR)
                ) -> ParseStatus.PROTOCOL_ERROR
            // This is the usual outcome for AT commands and other text-only replies.
            dataLines.isEmpty() && textLines.isNotEmpty() -> ParseStatus.OK
            dataLines.isEmpty() -> ParseStatus.EMPTY
            messages.isNotEmpty() -> {
                if (messages.any { !it.complete }) ParseStatus.TRUNCATED else ParseStatus.OK
            }
            else -> ParseStatus.TRUNCATED
        }

        // This note is added even when data was parsed, since the data may be cut short.
        if (hasKind(classified, Kind.BUFFER_FULL)) {
            notes.add("adaptér ohlásil BUFFER FULL — odpověď může být neúplná")
        }

        return ParsedResponse(
            request = request,
            raw = raw,
            status = status,
            messages = messages,
            text = textLines,
            notes = notes,
            hadHeaders = hadHeaders,
            echoRemoved = echoRemoved,
            promptSeen = promptSeen,
            multiFrameMessages = multiFrameMessages,
        )
    }

    private fun hasKind(classified: List<Classified>, kind: Kind): Boolean =
        classified.any { it.kind == kind }

    private data class Classified(
        val kind: Kind,
        val raw: String,
        val hex: String?,
        val tokens: List<String>,
        val spaced: Boolean,
    )

    private fun classify(rawLine: String): Classified {
        val line = rawLine.trim()
        if (line.isEmpty()) return Classified(Kind.EMPTY, line, null, emptyList(), false)

        for ((re, kind) in textPatterns) {
            if (re.matches(line)) return Classified(kind, line, null, emptyList(), line.contains(' '))
        }

        val spaced = line.contains(' ')
        /**
         * Tokens are uppercased before matching, because hexTokenRegex accepts only uppercase
         * digits.
         */
        val tokens = line.split(Regex("\\s+")).filter { it.isNotEmpty() }.map { it.uppercase() }
        if (tokens.isNotEmpty() && tokens.all { it.matches(hexTokenRegex) }) {
            val hex = tokens.joinToString("")
            return Classified(Kind.DATA, line, hex, tokens, spaced)
        }

        return Classified(Kind.TEXT, line, null, emptyList(), spaced)
    }

    private fun hexToBytes(hex: String): List<Int>? {
        val clean = hex.replace(Regex("\\s+"), "").uppercase()
        if (clean.isEmpty()) return emptyList()
        // Odd-length hex cannot form whole bytes, so callers get null rather than a partial list.
        if (clean.length % 2 != 0) return null
        if (!clean.matches(hexTokenRegex)) return null
        return clean.chunked(2).map { it.toInt(16) }
    }

    private data class Frame(val header: String?, val bytes: List<Int>)

    /** Ověří, že z bajtů dokáže vzniknout validní ISO-TP rámec (nultý bajt = PCI typ). */
    private fun isPlausibleIsotp(bytes: List<Int>): Boolean {
        val pci = bytes.firstOrNull() ?: return false
        return when (pci shr 4) {
            // A single frame must declare at least one byte and no more than follow it. The rest of
            // the CAN frame may be padding, which reassembly drops.
            0x0 -> { val len = pci and 0x0F; len > 0 && len <= bytes.size - 1 }
            0x1 -> {
                if (bytes.size < 3) false
                else {
                    val total = ((pci and 0x0F) shl 8) or bytes[1]
                    // A first frame must declare more than 7 bytes and more than it carries
                    // itself. Otherwise the data would fit in a single frame.
                    total > 7 && total > bytes.size - 2
                }
            }
            // A consecutive frame needs at least one data byte. Its sequence nibble wraps from F to 0.
            0x2 -> bytes.size > 1
            else -> false
        }
    }

    private fun candidateOf(line: Classified): Frame? {
        val tokens = line.tokens
        if (tokens.isEmpty()) return null

        val firstToken = tokens.first()
        // Řádek může začínat CAN headerem (3 nebo 8 hex znaků), buď odděleným
        // mezerou, nebo slepeným s daty do jednoho tokenu (aspoň 7 znaků).
        val splitHeaderMaybe = (tokens.size >= 2 && (firstToken.length == 3 || firstToken.length == 8)) ||
            (!line.spaced && tokens.size == 1 && (line.hex ?: "").length >= 7)

        if (splitHeaderMaybe) {
            // A fused token of even length starts with a 29-bit header, of odd length with an 11-bit one.
            val candidateHeader = if (firstToken.length % 2 == 0) firstToken.take(8) else firstToken.take(3)
            val restHex = if (line.spaced) tokens.drop(1).joinToString("") else (line.hex ?: "").substring(candidateHeader.length)
            val bytes = hexToBytes(restHex)
            // If the rest after the header is not a plausible ISO-TP frame, the header guess is
            // dropped and the whole line is read below as plain bytes.
            if (bytes != null && isPlausibleIsotp(bytes)) return Frame(candidateHeader, bytes)
        }

        val fused = tokens.joinToString("")
        // A line with an odd number of hex digits yields no frame at all.
        val allAsBytes = hexToBytes(fused) ?: return null
        if (allAsBytes.isEmpty()) return null
        return Frame(null, allAsBytes)
    }

    private fun splitFrames(dataLines: List<Classified>): List<Frame> =
        dataLines.mapNotNull(::candidateOf)

    /** Seskupí po sobě jdoucí framy se stejným header (nebo null header). */
    private fun groupByHeader(frames: List<Frame>): List<List<Frame>> {
        val grouped = mutableListOf<List<Frame>>()
        var buf = mutableListOf<Frame>()
        var currentHeader: String? = null
        var first = true
        for (f in frames) {
            // Only adjacent frames with the same header are merged. Interleaved replies A, B, A
            // produce three groups, each reassembled separately.
            if (first || f.header != currentHeader) {
                if (!first) grouped.add(buf)
                buf = mutableListOf()
                currentHeader = f.header
                first = false
            }
            buf.add(f)
        }
        if (buf.isNotEmpty()) grouped.add(buf)
        return grouped
    }

    private data class Reassembled(
        val header: String?,
        val payload: List<Int>,
        val complete: Boolean,
        val frameCount: Int,
        val note: String?,
    )

    /**
     * Skládá ISO-TP rámce pro jednu entitu (povinně stejný header).
     *
     * Single frame (`0x0N`): délka = nízký nibble prvního bajtu, data za ním.
     * First frame (`0x1LLL`): 12-bit délka v [b0 nibble + b1], payload
     * od třetího bajtu.
     * Consecutive frame (`0x2N`): seq number [N] (0…F), data bez PCI.
     */
    private fun reassemble(frames: List<Frame>): Reassembled {
        val head = frames.first()
        /**
         * Without a header the PCI bytes are not decoded. They stay inside the joined payload,
         * which is always marked complete.
         */
        if (head.header == null) {
            // Bez headeru: prostě payload všech rámců spojit, žádné PCI dekódování.
            val payload = frames.flatMap { it.bytes }
            return Reassembled(null, payload, complete = true, frameCount = frames.size, note = null)
        }

        var payload = emptyList<Int>()
        var expected: Int? = null
        var seqExpected = 1
        var complete = false
        var note: String? = null
        var frameCount = frames.size

        for (f in frames) {
            val b = f.bytes
            val pci = b.firstOrNull()
            if (pci == null) { note = "prázdný rámec"; break }
            val type = pci shr 4
            when (type) {
                // A single frame ends the group. Any frames after it in the same group are
                // ignored, although frameCount still counts them.
                0x0 -> { // single frame
                    val len = pci and 0x0F
                    val data = b.drop(1).take(len)
                    payload = data
                    expected = null
                    if (data.size < len) {
                        note = "single frame zkrácen (${data.size}/$len B)"
                        complete = false
                    } else {
                        complete = true
                    }
                    break
                }
                0x1 -> { // first frame
                    if (b.size < 2) { note = "first frame bez délky"; break }
                    // The 12-bit length spans the low nibble of the PCI byte and the whole next
                    // byte. For example, 0x10 0x14 declares 0x014 = 20 payload bytes.
                    val total = ((pci and 0x0F) shl 8) or b[1]
                    expected = total
                    payload = b.drop(2)
                    seqExpected = 1
                }
                0x2 -> { // consecutive frame
                    val seq = pci and 0x0F
                    if (seq != seqExpected) {
                        note = "přeskakující sequence number (čekáno $seqExpected, přišlo $seq)"
                        complete = false
                        break
                    }
                    // The sequence number wraps within one nibble, so after 15 the next expected
                    // value is (15 + 1) and 0x0F = 0.
                    seqExpected = (seqExpected + 1) and 0x0F
                    payload = payload + b.drop(1)
                }
                // A flow control frame only leaves a note. Reassembly goes on with the next frame.
                0x3 -> note = "flow control rámec v odpovědi (neočekáváno)"
                else -> { note = "neznámý PCI typ $type"; complete = false; break }
            }
        }

        /**
         * Only a first frame sets the expected length. A group made only of consecutive frames
         * therefore stays incomplete and gets no note.
         */
        expected?.let { exp ->
            when {
                payload.size == exp -> complete = true
                // Any bytes past the declared length are cut off. For example, with a total of 18,
                // a 6-byte first frame and two 7-byte consecutive frames give 20 bytes, which are
                // trimmed to 18.
                payload.size > exp -> {
                    payload = payload.take(exp)
                    complete = true
                    if (note == null) note = "payload delší než deklarovaná délka, zkráceno"
                }
                else -> {
                    complete = false
                    if (note == null) note = "neúplná zpráva (${payload.size}/$exp B)"
                }
            }
        }

        return Reassembled(head.header, payload, complete, frameCount, note)
    }
}
