/*
 * Sends a fixed list of AT commands and then the mode 01 query 0100 over a CommandChannel,
 * recording a status for each step. It also gathers adapter identity, protocol, voltage and
 * supported PIDs into a Capability. Each reply is classified by its parsed messages and parse
 * status. For AT commands that did not time out, the text reply decides the status instead. A
 * failing critical step (ATZ or ATI) ends the loop, but the report is still built from the steps
 * already run. The outcome is derived afterwards from the recorded statuses.
 */
package cz.ixlerel.obd.obd

import cz.ixlerel.obd.elm.CommandChannel
import cz.ixlerel.obd.elm.ParseStatus

/**
 * Adapter handshake.
 *
 * Sekvence je fixní a každý krok je bezpečný (AT-conventions, žádný zápis do vozu).
 * Na neodpovídající adapter handshake nespadne: vrátí status a poznámky.
 */
object Handshake {

    /** Jeden krok sekvence: příkaz + timeout + kritičnost + label pro zobrazení. */
    private data class Step(val command: String, val timeoutMs: Long, val critical: Boolean, val labelCs: String)

    // Pořadí: reset → identifikace → formát → protokol → napětí → podporované PID.
    private val steps = listOf(
        Step("ATZ",   timeoutMs = 5000, critical = true,  labelCs = "Reset adaptéru"),
        Step("ATI",   timeoutMs = 2000, critical = true,  labelCs = "Identita adaptéru"),
        Step("ATE0",  timeoutMs = 1500, critical = false, labelCs = "Vypnout echo"),
        Step("ATL0",  timeoutMs = 1500, critical = false, labelCs = "Vypnout linefeeds"),
        Step("ATS0",  timeoutMs = 1500, critical = false, labelCs = "Vypnout mezery"),
        Step("ATH1",  timeoutMs = 1500, critical = false, labelCs = "Zapnout hlavičky"),
        Step("ATSP0", timeoutMs = 2500, critical = false, labelCs = "Autodetekce protokolu"),
        Step("ATDP",  timeoutMs = 2000, critical = false, labelCs = "Aktuální protokol"),
        Step("ATDPN", timeoutMs = 2000, critical = false, labelCs = "Číslo protokolu"),
        Step("ATRV",  timeoutMs = 2000, critical = false, labelCs = "Napětí adaptéru"),
        Step("0100",  timeoutMs = 4000, critical = false, labelCs = "Podporované PID (bitmapa)")
    )

    /**
     * The evidence string is not inspected and goes unchanged into the report.
     */
    suspend fun run(channel: CommandChannel, evidence: String): HandshakeReport {
        val results = mutableListOf<AtStepResult>()
        val notes = mutableListOf<String>()

        var identity: String? = null
        var protocol: String? = null
        var voltage: Double? = null
        var pidSupport: List<Int> = emptyList()
        var ecuResponded = false

        for (step in steps) {
            val r = channel.execute(step.command, step.timeoutMs)
            // Any parsed message means OK, whatever the parse status. NO_DATA counts as OK only
            // when there are no messages.
            val status = when {
                r.messages.isNotEmpty() -> "OK"
                r.status == ParseStatus.EMPTY -> "TIMEOUT"
                r.status == ParseStatus.UNKNOWN_COMMAND -> "UNSUPPORTED"
                r.status == ParseStatus.NO_DATA -> "OK"   // NO DATA je platná prázdná odpověď
                else -> "ERROR"
            }
            // U AT příkazů, které nevypršely, rozhoduje textová odpověď, ne hex zprávy.
            val atOk = step.command.startsWith("AT") && status != "TIMEOUT"
            // This override turns a text-only reply such as ATE0 answering "OK" into OK, even if
            // the first status was ERROR. A TIMEOUT is kept, and 0100 always keeps the first
            // status.
            val finalStatus = if (atOk) {
                when {
                    r.status == ParseStatus.UNKNOWN_COMMAND -> "UNSUPPORTED"
                    r.text.isNotEmpty() -> "OK"
                    else -> "ERROR"
                }
            } else {
                status
            }

            // Returns null when there are no lines or they are all blank, so protocol stays null
            // rather than an empty string.
            fun joinedText(lines: List<String>) = lines.joinToString(" ").trim().ifEmpty { null }

            // Vyextrahuj capability metadata z odpovědi (parser už převedl na strukturu).
            when (step.command) {
                "ATI" -> identity = r.text.firstOrNull { it.contains("ELM", ignoreCase = true) } ?: r.text.firstOrNull()
                "ATDP" -> protocol = joinedText(r.text)
                "ATRV" -> {
                    // The text lines are joined with no separator before matching, and the first
                    // number followed by V is taken. For example, "12.4V" gives 12.4 and "12V"
                    // gives 12.0.
                    val m = Regex("""(\d+(?:\.\d+)?)\s*V""", RegexOption.IGNORE_CASE).find(r.text.joinToString(""))
                    voltage = m?.groupValues?.get(1)?.toDoubleOrNull()
                    if (voltage == null) notes += "Napětí nebylo možné přečíst."
                }
                "0100" -> {
                    // Only complete replies with service 0x41 count. If several ECUs answer, only
                    // the first reply's payload is decoded.
                    val mode01Replies = r.messages.filter { it.complete && it.service == 0x41 }
                    if (mode01Replies.isNotEmpty()) {
                        ecuResponded = true
                        pidSupport = PidCatalog.decodeSupported(mode01Replies.first().payload, basePid = 0x00)
                    } else {
                        notes += "0100 nevrátilo data — na sběrnici neodpověděla žádná ECU (nebo adaptér není připojen k vozu)."
                    }
                }
            }

            results += AtStepResult(step.command, step.labelCs, finalStatus, r.raw, r.text)

            // Kritické selhání ukončí sekvenci; report se vrátí i tak.
            if (step.critical && finalStatus != "OK") {
                notes += "Kritický krok ${step.command} selhal ($finalStatus) — handshake ukončen."
                break
            }
        }

        /**
         * ATI only runs after ATZ returned OK, so this is false only when ATZ failed. If ATZ is OK
         * but ATI fails, the outcome is ADAPTER_PARTIAL.
         */
        val atzAtiOk = results.any { it.command in listOf("ATZ", "ATI") && it.status == "OK" }
        val criticalFailed = results.any { it.command in steps.filter { s -> s.critical }.map { c -> c.command } && it.status != "OK" }

        val outcome = when {
            !atzAtiOk -> "ADAPTER_NOT_RESPONDING"
            criticalFailed -> "ADAPTER_PARTIAL"
            else -> "ADAPTER_READY"
        }

        /**
         * The notes list is the same mutable list filled during the loop.
         */
        val capability = Capability(identity, protocol, voltage, ecuResponded, pidSupport, notes)
        return HandshakeReport(outcome = outcome, evidence = evidence, steps = results, capability = capability)
    }
}
