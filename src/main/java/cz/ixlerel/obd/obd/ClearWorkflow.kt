package cz.ixlerel.obd.obd

import cz.ixlerel.obd.elm.CommandChannel
import cz.ixlerel.obd.safety.ClearGateDecision
import cz.ixlerel.obd.safety.ClearPreconditions
import cz.ixlerel.obd.safety.ReadOnlyGuard
import cz.ixlerel.obd.safety.WritePermit

/**
 * Clear workflow with post-clear readback verification.
 *
 * SAFETY NOTES:
 * - Clear-gate (ReadOnlyGuard.evaluateClearGate) is checked before sending 04.
 *   If the gate is not allowed, 04 is never sent and the result is not attempted.
 * - After 04, DTC readback (Mode 03/07/0A) is performed and the result
 *   is compared with the pre-clear state.
 * - If readback fails or returns incomplete/unknown data, the outcome is UNKNOWN —
 *   the workflow NEVER falsely claims success.
 */
object ClearWorkflow {
    private const val DTC_TIMEOUT_MS = 3000L

    /**
     * Read all three DTC categories via guarded commands.
     * Mode 04 is NEVER sent by this method.
     */
    suspend fun readSets(channel: CommandChannel): DtcSets {
        // The modes are read in order 03, 07, 0A. A failure in one stops the later reads. At 3000
        // ms each, a full pass can wait about 9 s.
        val confirmed = DtcDecoder.decode(channel.execute("03", DTC_TIMEOUT_MS).messages)
        val pending = DtcDecoder.decode(channel.execute("07", DTC_TIMEOUT_MS).messages)
        val permanent = DtcDecoder.decode(channel.execute("0A", DTC_TIMEOUT_MS).messages)
        return DtcSets(confirmed, pending, permanent)
    }

    /**
     * Verify the clear by comparing pre-clear and post-clear DTC sets.
     *
     * Outcomes:
     * - CLEARED: confirmed+permanent are empty after 04, confirmed were present before
     * - NOTHING_TO_CLEAR: no confirmed before 04, confirmed+permanent empty after
     * - PERMANENT_REMAINS: confirmed cleared, but permanent remain (typical for Mode 04)
     * - PARTIAL: some confirmed remain after 04
     * - UNKNOWN: readback failed or returned no valid data, so success cannot be confirmed
     *
     * ANTI-FALSE-SUCCESS: when [after] is null (readback failed), the result is UNKNOWN.
     * The workflow NEVER claims CLEARED without explicit post-clear evidence.
     */
    fun verify(before: DtcSets, after: DtcSets?): Verification {
        if (after == null) {
            // With no readback, the pre-clear codes are reported as still remaining, because their
            // removal cannot be shown.
            return Verification(
                outcome = "UNKNOWN",
                note = "Readback po mazání neproběhl — stav neznámý.",
                remainingConfirmed = before.confirmed.dtcs.map { it.code },
                remainingPending = before.pending.dtcs.map { it.code },
                remainingPermanent = before.permanent.dtcs.map { it.code }
            )
        }

        // An incomplete readback that yields no DTCs is not "0 DTC";
        // it cannot be used to verify the clear.
        val afterConfirmedReadable = after.confirmed.complete || after.confirmed.dtcs.isNotEmpty()
        // The confirmed list is left empty here because nothing readable came back. Pending and
        // permanent are still passed through as reported.
        if (!afterConfirmedReadable) {
            return Verification(
                outcome = "UNKNOWN",
                note = "Opakované čtení 03 nevrátilo platná data — výsledek mazání nelze potvrdit.",
                remainingConfirmed = emptyList(),
                remainingPending = after.pending.dtcs.map { it.code },
                remainingPermanent = after.permanent.dtcs.map { it.code }
            )
        }

        val remainingConfirmed = after.confirmed.dtcs.map { it.code }
        val remainingPending = after.pending.dtcs.map { it.code }
        val remainingPermanent = after.permanent.dtcs.map { it.code }

        // Only the decoded list is checked, not the complete flag. An incomplete pre-clear read
        // with no codes therefore counts as "nothing to clear".
        val beforeHadConfirmed = before.confirmed.dtcs.isNotEmpty()

        val outcome: String
        val note: String

        when {
            // An incomplete 0A readback without codes cannot show that permanent codes are gone.
            remainingConfirmed.isEmpty() && remainingPermanent.isEmpty() && !after.permanent.complete -> {
                outcome = "UNKNOWN"
                note = "Opakované čtení 0A nevrátilo platná data — výsledek mazání nelze potvrdit."
            }
            // CLEARED needs permanent codes to be gone as well as confirmed ones. Pending codes
            // never affect the outcome.
            remainingConfirmed.isEmpty() && remainingPermanent.isEmpty() -> {
                if (beforeHadConfirmed) {
                    outcome = "CLEARED"
                    note = "Potvrzené závady po mazání nejsou hlášeny. To neznamená, že vůz nemá žádnou závadu — příčina se neopravila."
                } else {
                    outcome = "NOTHING_TO_CLEAR"
                    note = "Před mazáním nebyly potvrzené závady; nyní také nejsou hlášeny."
                }
            }
            remainingConfirmed.isEmpty() && remainingPermanent.isNotEmpty() -> {
                outcome = "PERMANENT_REMAINS"
                note = "Mazatelné kódy zmizely, ale permanentní DTC zůstávají — režim 04 je běžně neodstraní."
            }
            else -> {
                // Reached whenever any confirmed code remains, whether or not permanent codes
                // remain too.
                outcome = "PARTIAL"
                note = "Část potvrzených kódů zůstala. Může jít o trvající závadu, která se ihned znovu potvrdila."
            }
        }

        return Verification(
            outcome = outcome,
            note = note,
            remainingConfirmed = remainingConfirmed,
            remainingPending = remainingPending,
            remainingPermanent = remainingPermanent
        )
    }

    /**
     * Run the complete clear workflow: gate → clear → readback → verify.
     *
     * 1. Evaluate clear gate — if not allowed, return without sending 04.
     * 2. Send 04 via the channel with a clear permit.
     * 3. Re-read DTC sets (Mode 03/07/0A) via guarded commands.
     * 4. Verify: compare before vs after.
     *
     * The caller provides [before] from a prior readSets() call.
     */
    suspend fun run(channel: CommandChannel, preconditions: ClearPreconditions, before: DtcSets): Result {
        // Step 1: Clear-gate — NOT bypassed
        val gate = ReadOnlyGuard.evaluateClearGate(preconditions)
        if (!gate.allowed) {
            // The gate blocked the clear, so 04 was never sent. The remaining lists simply repeat
            // the pre-clear state.
            return Result(
                attempted = false,
                gate = gate,
                verification = Verification(
                    outcome = "UNKNOWN",
                    note = "Mazání nebylo provedeno — bezpečnostní brána není splněna.",
                    remainingConfirmed = before.confirmed.dtcs.map { it.code },
                    remainingPending = before.pending.dtcs.map { it.code },
                    remainingPermanent = before.permanent.dtcs.map { it.code }
                )
            )
        }

        // Step 2: Send clear with a permit issued for the passed gate.
        val permit = WritePermit.forClear(gate)
        // The response to 04 is not inspected. Success is judged only from the readback that
        // follows.
        channel.execute("04", 6000L, permit)

        // Step 3: Read back DTC sets after clear
        val postClearSets = try {
            // Any exception from any of the three reads discards the whole readback. Mode 04 has
            // already been sent, so the result stays attempted=true and verify() reports UNKNOWN.
            readSets(channel)
        } catch (e: Exception) {
            null
        }

        // Step 4: Verify
        return Result(
            attempted = true,
            gate = gate,
            verification = verify(before, postClearSets)
        )
    }

    data class DtcSets(
        val confirmed: DtcDecodeResult,
        val pending: DtcDecodeResult,
        val permanent: DtcDecodeResult
    )

    data class Verification(
        val outcome: String,
        val note: String,
        val remainingConfirmed: List<String>,
        val remainingPending: List<String>,
        val remainingPermanent: List<String>
    )

    data class Result(
        val attempted: Boolean,
        val gate: ClearGateDecision,
        val verification: Verification
    )
}
