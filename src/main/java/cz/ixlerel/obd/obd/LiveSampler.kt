package cz.ixlerel.obd.obd

import cz.ixlerel.obd.elm.CommandChannel
import cz.ixlerel.obd.elm.ParseStatus
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Živý tok dat — smyčka, která opakovaně čte VYBRANÉ PIDy Mode 01 a dekóduje je
 * (sdílený [PidCatalog] s diagnostikou).
 *
 * Multiplexování: PIDy se čtou cyklicky (round-robin), vždy jeden dotaz najednou.
 *
 * [capture] po uplynutí `durationMs` normálně skončí. Zjistí-li uprostřed cyklu, že
 * coroutina byla zrušena, vrátí dosud nasbírané vzorky jako částečný výsledek
 * ([LiveCapture.aborted] = true), žádná výjimka.
 */
class LiveSampler(
    private val channel: CommandChannel,
    /** Zdroj aktuálního času v milisekundách. */
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    /**
     * Vzorkuj PIDy cyklicky `durationMs` a vrať řady vzorků per PID.
     * Suspend → poběží v coroutine scope a jde zrušit.
     */
    suspend fun capture(pids: List<Int>, durationMs: Long, minIntervalMs: Long = 0): LiveCapture {
        require(pids.isNotEmpty()) { "Musí být vybrán alespoň jeden PID." }
        require(durationMs > 0) { "Délka záznamu musí být kladná." }
        // The linked map keeps series in the order of `pids`. A duplicate PID shares one bucket,
        // so it is sampled twice per cycle into the same series.
        val buckets = linkedMapOf<Int, MutableList<LiveSample>>().apply {
            for (p in pids) put(p, mutableListOf())
        }
        val t0 = now()
        var requests = 0
        var timeouts = 0
        var cancelled = false
        while (true) {
            val loopStart = now()
            // Duration is checked only between cycles, so a started cycle runs through all PIDs
            // unless cancelled, and elapsed can exceed `durationMs`.
            if (loopStart - t0 >= durationMs) {
                break
            }
            // Zrušení před začátkem cyklu ukončí smyčku bez příznaku částečnosti.
            if (!coroutineContext.isActive) {
                break
            }
            for (pid in pids) {
                // Zrušení uprostřed cyklu: vrátí se dosud nasbírané vzorky jako částečný výsledek.
                if (!coroutineContext.isActive) {
                    cancelled = true
                    break
                }
                val at = now()
                val resp = try {
                    // For PID 12 this sends "010C", with a 2000 ms timeout per request.
                    channel.execute("01%02X".format(pid), 2000L)
                } catch (e: Exception) {
                    // Jednotlivý PID selhal (timeout/IO) — zaznamenat jako vzorek a výjimku NEŠÍŘIT.
                    timeouts += 1
                    buckets.getValue(pid).add(
                        LiveSample(at, null, false, "", "ERROR: ${e.message}")
                    )
                    // A thrown request counts as a timeout but not in `requests`.
                    continue
                }
                requests += 1
                // Only the first complete Mode 01 reply (service 0x41) is used, and other messages
                // are ignored.
                val payload = resp.messages
                    .firstOrNull { it.complete && it.service == 0x41 }
                    ?.payload
                val sample = if (payload == null) {
                    // Only EMPTY and NO_DATA count as timeouts. Other statuses are just recorded
                    // as the outcome.
                    if (resp.status == ParseStatus.EMPTY || resp.status == ParseStatus.NO_DATA) {
                        timeouts += 1
                    }
                    LiveSample(
                        at, null, false, "",
                        resp.status.name
                    )
                } else {
                    val r = PidCatalog.decode(payload)
                    LiveSample(
                        atMs = at,
                        value = r?.value,
                        valid = r?.valid == true,
                        rawHex = r?.rawHex ?: "",
                        outcome = if (r?.valid == true) "OK" else (r?.reason ?: "INVALID")
                    )
                }
                buckets.getValue(pid).add(sample)
            }
            if (cancelled) {
                break
            }
            // Dorovnej minimální délku jednoho cyklu.
            val spent = now() - loopStart
            // For example, with minIntervalMs 500 and a 180 ms cycle, the pause is 320 ms. With
            // the default 0, there is never a pause.
            val pause = minIntervalMs - spent
            if (pause > 0) {
                delay(pause)
            }
        }
        val series = buckets.map { (pid, samples) ->
            // Metadata z katalogu (klíč/název/jednotka) — dekódování syntetické odpovědi 41 <pid>.
            val info = PidCatalog.decode(listOf(0x41, pid))
            LiveSeries(
                pid,
                info?.key ?: "pid_%02x".format(pid),
                info?.nameCs ?: "PID %02X".format(pid),
                info?.unit ?: "",
                samples
            )
        }
        val elapsed = now() - t0
        return LiveCapture(series, elapsed, requests, timeouts, durationMs, cancelled)
    }
}
